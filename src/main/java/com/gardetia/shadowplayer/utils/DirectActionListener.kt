package com.gardetia.shadowplayer.utils

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager

/**
 *
 * 对设备的连接状态进行回调
 *
 */

interface DirectActionListener : WifiP2pManager.ChannelListener {
    //wifi p2p已启用或禁用
    fun wifiP2pEnabled(enabled: Boolean)

    //当前设备信息可获得
    fun onSelfDeviceAvailable(wifiP2pDevice: WifiP2pDevice)

    //获取设备列表
    fun onPeersAvailable(wifiP2pDeviceList: Collection<WifiP2pDevice>)

    //连接信息可用
    fun onConnectionInfoAvailable(wifiP2pInfo: WifiP2pInfo)

    //断开连接
    fun onDisconnection()
}
