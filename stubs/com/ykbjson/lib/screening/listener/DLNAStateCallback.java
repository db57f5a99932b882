// Stands for the DLNA library's state callback: the control point is ready or gone.
package com.ykbjson.lib.screening.listener;

public interface DLNAStateCallback {
    void onConnected();

    void onDisconnected();
}
