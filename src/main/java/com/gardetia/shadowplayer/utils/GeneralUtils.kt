/*
 * Reads and switches the device's Wi-Fi through WifiManager, and reads the hotspot state through
 * reflection.
 */
package com.gardetia.shadowplayer.utils

import android.content.Context
import android.net.wifi.WifiManager

object GeneralUtils {
    private fun wifiManager(ctx: Context): WifiManager =
        ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * WiFi是否打开
     */
    fun getWlanStatus(ctx: Context): Boolean = wifiManager(ctx).isWifiEnabled

    /**
     * 打开或关闭WiFi，应用无权切换时可能抛出异常，由调用处处理
     */
    @Suppress("DEPRECATION")
    fun setWlanStatus(ctx: Context, on: Boolean) {
        wifiManager(ctx).setWifiEnabled(on)
    }

    /**
     * 热点是否开启（隐藏方法isWifiApEnabled），读取不到时视为关闭
     */
    fun isWifiApOpen(ctx: Context): Boolean = try {
        // The hidden method is looked up by name at run time. If it is missing, cannot be called
        // or throws, the catch reports the hotspot as closed.
        WifiManager::class.java.getMethod("isWifiApEnabled").invoke(wifiManager(ctx)) as Boolean
    } catch (e: Exception) {
        false
    }
}
