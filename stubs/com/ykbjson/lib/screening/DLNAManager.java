// Replacement for the DLNA library's control point: browses the renderers that are on (see
// Renderer, the stand-in TV) and reports them on the main thread.
package com.ykbjson.lib.screening;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.ykbjson.lib.screening.bean.DeviceInfo;
import com.ykbjson.lib.screening.listener.DLNARegistryListener;
import com.ykbjson.lib.screening.listener.DLNAStateCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DLNAManager {
    private static final DLNAManager INSTANCE = new DLNAManager();
    private static boolean debug;
    private final List<DLNARegistryListener> listeners = new CopyOnWriteArrayList<>();
    private long browseUntil;

    public static DLNAManager getInstance() {
        return INSTANCE;
    }

    public static void setIsDebugMode(boolean isDebugMode) {
        debug = isDebugMode;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void log(String msg) {
        if (debug) Log.d("DLNAManager", msg);
    }

    /**
     * The context is ignored and onConnected is posted at once, with no UPnP service started, and
     * onDisconnected is never called; the library reports only once its service is bound.
     */
    public void init(Context context, DLNAStateCallback callback) {
        post(callback::onConnected);
    }

    public void registerListener(DLNARegistryListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(DLNARegistryListener listener) {
        listeners.remove(listener);
    }

    public void stopBrowser() {
        browseUntil = 0;
    }

    /** Reports the renderers now, then whenever one comes or goes, for the given seconds. */
    public void startBrowser(int seconds) {
        browseUntil = SystemClock.uptimeMillis() + seconds * 1000L;
        report();
    }

    void networkChanged() {
        if (SystemClock.uptimeMillis() < browseUntil) report();
    }

    private void report() {
        List<DeviceInfo> found = new ArrayList<>();
        for (Renderer r : Renderer.NETWORK) found.add(r.info);
        log("found " + found.size());
        post(() -> {
            for (DLNARegistryListener l : listeners) l.onDeviceChanged(found);
        });
    }
}
