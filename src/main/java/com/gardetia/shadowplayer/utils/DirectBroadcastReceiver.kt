/*
 * Turns the four Wi-Fi P2P system broadcasts into calls on a DirectActionListener, with at most
 * one call per broadcast. The shared intentFilter lists exactly those four actions, and this
 * receiver must be registered with it for the listener to hear anything. Any other action falls
 * through the when and is ignored. Missing extras become a default value or a disconnection
 * instead of a thrown exception.
 */
package com.gardetia.shadowplayer.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager

/**
 * 监听Wi-Fi P2P广播，把广播携带的信息交给DirectActionListener
 */
@Suppress("DEPRECATION")
class DirectBroadcastReceiver(
    manager: WifiP2pManager,
    channel: WifiP2pManager.Channel,
    private val listener: DirectActionListener
) : BroadcastReceiver() {

    companion object {
        /**
         * Built once in the companion, so every receiver instance shares the same filter object.
         */
        val intentFilter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // wifi p2p 是否可用
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                // The -1 default is not the enabled constant, so a broadcast with no state extra
                // is reported as disabled.
                val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                listener.wifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
            }
            // 对等节点列表发生了变化
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                val list = intent.getParcelableExtra<WifiP2pDeviceList>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)
                // A missing device list is passed on as an empty list, so the listener gets no
                // null on this path.
                listener.onPeersAvailable(list?.deviceList ?: emptyList())
            }
            // Wi-Fi P2P 的连接状态发生了改变
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                val info = intent.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                // A connection is reported only when the NetworkInfo says connected and the group
                // info is present; if either is missing, the listener is told the devices
                // disconnected.
                if (networkInfo != null && networkInfo.isConnected && info != null) {
                    listener.onConnectionInfoAvailable(info)
                } else {
                    listener.onDisconnection()
                }
            }
            // 本设备的设备信息发生了变化
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                // If the device extra is absent, no listener call is made.
                intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                    ?.let { listener.onSelfDeviceAvailable(it) }
            }
        }
    }
}
