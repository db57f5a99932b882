/*
 * Process-wide singleton holding a flag and an optional DeviceInfo list.
 */
package com.gardetia.shadowplayer

import com.ykbjson.lib.screening.bean.DeviceInfo

object HelpDlanSend {
    var apply: Boolean = false
    var list: List<DeviceInfo>? = null
}
