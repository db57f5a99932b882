// Replacement for the DLNA library's player: connects to a renderer (see Renderer, the stand-in TV),
// sends it commands and passes on its own answers, on the main thread.
package com.ykbjson.lib.screening;

import android.content.Context;
import com.ykbjson.lib.screening.bean.DeviceInfo;
import com.ykbjson.lib.screening.bean.MediaInfo;
import com.ykbjson.lib.screening.listener.DLNAControlCallback;
import com.ykbjson.lib.screening.listener.DLNADeviceConnectListener;
import org.fourthline.cling.model.action.ActionInvocation;

public class DLNAPlayer {
    public static final int CONNECT_OK = 100000, CONNECT_FAILED = 100001, TYPE_DLNA = 1;
    private DLNADeviceConnectListener connectListener;
    private DeviceInfo device;
    private MediaInfo media;

    /**
     * The context is ignored and nothing is bound here; the commands below go straight to the
     * in-process Renderer, whereas the library sends them to the device over UPnP.
     */
    public DLNAPlayer(Context context) {
    }

    public void setConnectListener(DLNADeviceConnectListener listener) {
        connectListener = listener;
    }

    public void connect(DeviceInfo deviceInfo) {
        boolean answered = deviceInfo.renderer.isOn();
        if (answered) device = deviceInfo;
        DLNAManager.log("connect " + deviceInfo.getName() + ": " + answered);
        DLNAManager.post(() -> {
            if (connectListener == null) return;
            if (answered) connectListener.onConnect(deviceInfo, CONNECT_OK);
            else connectListener.onDisconnect(deviceInfo, TYPE_DLNA, CONNECT_FAILED);
        });
    }

    /** Lets go of the renderer and the listener; a connect answer still on its way is dropped. */
    public void destroy() {
        device = null;
        connectListener = null;
    }

    public void setDataSource(MediaInfo mediaInfo) {
        media = mediaInfo;
    }

    /** Sends the media, then plays it. */
    public void start(DLNAControlCallback callback) {
        ActionInvocation<MediaInfo> set = new ActionInvocation<>("SetAVTransportURI", media);
        if (send(set)) send(new ActionInvocation<>("Play", null), callback, true);
        else answer(set, false, callback, false);
    }

    public void play(DLNAControlCallback callback) {
        send(new ActionInvocation<>("Play", null), callback, false);
    }

    public void pause(DLNAControlCallback callback) {
        send(new ActionInvocation<>("Pause", null), callback, false);
    }

    public void stop(DLNAControlCallback callback) {
        send(new ActionInvocation<>("Stop", null), callback, false);
    }

    public void mute(boolean mute, DLNAControlCallback callback) {
        send(new ActionInvocation<>("SetMute", mute), callback, false);
    }

    private boolean send(ActionInvocation<?> inv) {
        if (device != null) return device.renderer.handle(inv);
        inv.errorCode = -1;
        inv.errorMsg = "No device connected";
        return false;
    }

    private void send(ActionInvocation<?> inv, DLNAControlCallback callback, boolean adjust) {
        answer(inv, send(inv), callback, adjust);
    }

    private void answer(ActionInvocation<?> inv, boolean ok, DLNAControlCallback callback, boolean adjust) {
        DLNAManager.log(inv.toString());
        DLNAManager.post(() -> {
            if (!ok) {
                callback.onFailure(inv, inv.errorCode, inv.errorMsg);
                return;
            }
            callback.onSuccess(inv);
            if (adjust) callback.onAdjustView(callback);
        });
    }
}
