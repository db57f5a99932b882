// Stands for the DLNA library's registry listener: the renderers found while browsing.
package com.ykbjson.lib.screening.listener;

import com.ykbjson.lib.screening.bean.DeviceInfo;
import java.util.List;

public abstract class DLNARegistryListener {
    public abstract void onDeviceChanged(List<DeviceInfo> deviceInfoList);
}
