// Stands for the DLNA library's DeviceInfo: one renderer found on the network.
package com.ykbjson.lib.screening.bean;

import com.ykbjson.lib.screening.Renderer;

public class DeviceInfo {
    public final Renderer renderer;

    public DeviceInfo(Renderer renderer) {
        this.renderer = renderer;
    }

    public String getName() {
        return renderer.name;
    }
}
