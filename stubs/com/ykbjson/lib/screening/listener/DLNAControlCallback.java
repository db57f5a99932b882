// Stands for the DLNA library's control callback: the renderer's answer to a command.
package com.ykbjson.lib.screening.listener;

import org.fourthline.cling.model.action.ActionInvocation;

public interface DLNAControlCallback {
    void onSuccess(ActionInvocation<?> invocation);

    void onReceived(ActionInvocation<?> invocation, Object... extra);

    void onFailure(ActionInvocation<?> invocation, int errorCode, String errorMsg);

    /** After a successful start: the callback to use for the playback controls. */
    void onAdjustView(DLNAControlCallback callback);
}
