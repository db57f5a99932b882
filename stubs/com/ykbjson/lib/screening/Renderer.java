// Stand-in for a TV: a DLNA media renderer. The TV is a device and is not rebuilt; a run or test
// puts one on the in-process "network" (powerOn) for DLNAManager to find and DLNAPlayer to command.
package com.ykbjson.lib.screening;

import com.ykbjson.lib.screening.bean.DeviceInfo;
import com.ykbjson.lib.screening.bean.MediaInfo;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.fourthline.cling.model.action.ActionInvocation;

public class Renderer {
    /** The renderers that are on. */
    static final List<Renderer> NETWORK = new CopyOnWriteArrayList<>();

    public final String name;
    public final DeviceInfo info = new DeviceInfo(this);
    /** Every command it answered, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public String uri, mediaId;
    public int mediaType;
    /** PLAYING, PAUSED_PLAYBACK or STOPPED. */
    public String state = "STOPPED";
    public boolean muted;

    public Renderer(String name) {
        this.name = name;
    }

    public void powerOn() {
        if (!isOn()) {
            NETWORK.add(this);
            DLNAManager.getInstance().networkChanged();
        }
    }

    public void powerOff() {
        if (NETWORK.remove(this)) {
            state = "STOPPED";
            DLNAManager.getInstance().networkChanged();
        }
    }

    public boolean isOn() {
        return NETWORK.contains(this);
    }

    /** Carries out one command; returns false, with the invocation's error set, when it refuses. */
    synchronized boolean handle(ActionInvocation<?> inv) {
        if (!isOn()) return refuse(inv, -1, name + " does not answer");
        received.add(inv.action);
        switch (inv.action) {
            case "SetAVTransportURI":
                MediaInfo m = (MediaInfo) inv.input;
                if (m == null || m.getUri() == null) return refuse(inv, 716, "Resource not found");
                uri = m.getUri();
                mediaId = m.getMediaId();
                mediaType = m.getMediaType();
                state = "STOPPED";
                return true;
            case "Play":
                if (uri == null) return refuse(inv, 701, "Transition not available");
                state = "PLAYING";
                return true;
            case "Pause":
                if (!"PLAYING".equals(state)) return refuse(inv, 701, "Transition not available");
                state = "PAUSED_PLAYBACK";
                return true;
            case "Stop":
                if (uri == null) return refuse(inv, 701, "Transition not available");
                state = "STOPPED";
                return true;
            case "SetMute":
                muted = (Boolean) inv.input;
                return true;
            default:
                return refuse(inv, 401, "Invalid Action");
        }
    }

    private static boolean refuse(ActionInvocation<?> inv, int code, String msg) {
        inv.errorCode = code;
        inv.errorMsg = msg;
        return false;
    }
}
