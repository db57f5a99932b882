/*
 * Connects to one Wi-Fi Direct peer, chosen by device name, and then sends the shared file list to
 * the group owner. In onCreate, a broadcast receiver is registered that forwards P2P events to
 * directActionListener. Any old connection or group is then dropped, discovery starts, and
 * initconnect waits 3 s before connecting to the peer whose name equals receivename. When
 * connection info shows this device is a client, sendFiles sends the items one by one on a
 * background thread. A disconnection turns the status label into a reconnect button that starts
 * ReconnectThread. The activity also registers itself in AppHelps.sendactivity.
 */
package com.gardetia.shadowplayer.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.hhw.da.core.DaStar
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.adap.SendAdapter
import com.gardetia.shadowplayer.utils.AppHelps
import com.gardetia.shadowplayer.utils.DirectActionListener
import com.gardetia.shadowplayer.utils.DirectBroadcastReceiver
import com.gardetia.shadowplayer.utils.FileSenderChannel

import java.io.File

/**
 * Sends every entry of AppHelps.fruitList over Wi-Fi Direct to the peer whose device name arrived in the
 * "name" extra.
 */
class SendActivity:AppCompatActivity() {

    private lateinit var wifiP2pManager:WifiP2pManager
    private var broadcastReceiver:BroadcastReceiver?=null
    private lateinit var wifiP2pChannel:WifiP2pManager.Channel
    /**
     * Filled by onPeersAvailable. It is cleared by each new search, by connection info and by
     * disconnection, and initconnect searches it by name.
     */
    private val peerList= arrayListOf<WifiP2pDevice>()
    private var thisWifiP2pDevice: WifiP2pDevice?=null
    private var wifiP2pEnabled:Boolean=false
    /**
     * Holds the group owner's address for sendFiles. It is set only once a group has formed with
     * this device as client, and it becomes null again on disconnection.
     */
    private var wifiP2pInfo: WifiP2pInfo?=null
    private var sending:Boolean=false
    private var receivename:String="--"
    /**
     * Created lazily by viewModels() and scoped to this activity. It does the actual file transfer
     * and is closed in onDestroy.
     */
    private val fileSenderViewModel: FileSenderChannel by viewModels()
    private val directActionListener= object : DirectActionListener {
        override fun wifiP2pEnabled(enabled:Boolean) {
            wifiP2pEnabled = enabled
        }

        @SuppressLint("SetTextI18n")
        override fun onConnectionInfoAvailable(wifiP2pInfo:WifiP2pInfo) {
            peerList.clear()
            val groupOwnerAddress= wifiP2pInfo.groupOwnerAddress.hostAddress
            val sbf=StringBuilder()
            sbf.append("\n").append("是否群主：").append(if(wifiP2pInfo.isGroupOwner)"是群主" else "非群主")
                .append("\n").append("群主IP地址：").append(groupOwnerAddress)
            // Replaces the reconnect handler that onDisconnection may have set, so tapping the
            // label after a connection does nothing.
            findViewById<TextView>(R.id.tv_sendstate).setOnClickListener {
            }
            findViewById<TextView>(R.id.tv_sendstate).text="已连接，准备发送"

            // As group owner this device keeps wifiP2pInfo null, so the check below never starts a
            // send.
            if(wifiP2pInfo.groupFormed&&!wifiP2pInfo.isGroupOwner){
                this@SendActivity.wifiP2pInfo=wifiP2pInfo
            }
            // Only the first connection as a client (with the owner's address) starts sending;
            // nothing here clears the flag, so a later reconnect does not resend the list.
            if(!sending&&this@SendActivity.wifiP2pInfo!=null){
                sending=true
                sendFiles()
            }
        }

        override fun onSelfDeviceAvailable(wifiP2pDevice: WifiP2pDevice) {
            Log.e("xwhsend","onSelfDeviceAvailable")
        }

        override fun onPeersAvailable(wifiP2pDeviceList: Collection<WifiP2pDevice>) {
            Log.e("xwhsend","onPeersAvailable :"+wifiP2pDeviceList.size)
            peerList.clear()
            peerList.addAll(wifiP2pDeviceList)
        }

        override fun onChannelDisconnected() {
            Log.e("xwhsend","onChannelDisconnected")
        }

        // Drops the peers and the owner info, then offers a tap-to-reconnect.
        override fun onDisconnection() {
            Log.e("xwhsend","onDisconnection")
            peerList.clear()
            wifiP2pInfo=null
            //未连接
            Log.e("xwhsend","处于非连接状态")
            try {
                findViewById<TextView>(R.id.tv_sendstate).text="连接已断开，点我重连"
                findViewById<TextView>(R.id.tv_sendstate).setOnClickListener {
                    findViewById<TextView>(R.id.tv_sendstate).text="正在重连..."
                    // Each tap starts another ReconnectThread until onConnectionInfoAvailable
                    // replaces this listener.
                    ReconnectThread(this@SendActivity).start()
                }
            } catch (e1:Exception) {
                e1.printStackTrace()
            }
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        val name=intent.getStringExtra("name")
        // A missing extra becomes the text "null" through string interpolation.
        receivename="$name"
        Log.e("xwhsendname",receivename)
        onClick()
        // initDevice may call finish(); onClick runs first so the back arrow is wired up either
        // way.
        initDevice()
        // Without Wi-Fi Direct the screen is already closing: nothing else is set up.
        if (isFinishing) return
        // Clears any leftover invitation or group before discovering, so the connect in
        // initconnect starts fresh.
        disconnect()
        searchfacility()
        initRecy()
        AppHelps.sendactivity=this
        initconnect()
        DaStar.get().getDaBlsAd(this,"hight",90,"containerid","FL_send")
    }

    /**
     * One try covers all three steps, so an exception skips the steps after it. For example, if
     * initDevice finished early, wifiP2pManager is uninitialized, disconnect throws, and
     * closeConnection is not reached.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            broadcastReceiver?.let { unregisterReceiver(it) }
            disconnect()
            fileSenderViewModel.closeConnection()
        } catch (e: Exception) {
        }
    }
    private fun onClick(){
        findViewById<ImageView>(R.id.iv_sendback).setOnClickListener {
            finish()
        }
    }
    /**
     * Called from onCreate and from ReconnectThread. The 3 s wait gives discovery time to fill
     * peerList, and if no peer has a matching name nothing happens.
     */
    internal fun initconnect(){
        object:Thread(){
            override fun run(){
                Thread.sleep(3000)
                // The P2P callbacks change the peer list on the main thread, so it is read there too.
                runOnUiThread {
                for(i in 0 until peerList.size){
                    if(peerList[i].deviceName.equals(receivename)){
                        val wip=peerList.getOrNull(i)
                        if (wip != null) {
                            Log.e("xwhsendresu","1")
                            thisWifiP2pDevice=wip
                            connect(wip)
                        }
                        // Only the first peer with a matching name is used.
                        break
                    }
                }
                }
            }
        }.start()

    }
    private fun sendFiles(){
        // Read once, when sending starts. If it is null, the !! below throws inside the try for
        // every item, so each item is skipped after being marked.
        val hostAddress=wifiP2pInfo?.groupOwnerAddress?.hostAddress
        object :Thread(){
            override fun run() {
                Thread.sleep(1000)
                runOnUiThread {
                    findViewById<TextView>(R.id.tv_sendstate).text="正在发送..."
                }
                for (i in 0 until AppHelps.fruitList.size){
                    // wait until the previous transfer has finished
                    while (true){
                        Thread.sleep(500)
                        if(AppHelps.sendstate==0)
                            break
                    }
                    Thread.sleep(200)
                    // Marks the item with transfer=1 before sending, and initRecy rebuilds the
                    // list so the change shows.
                    AppHelps.fruitList[i].transfer=1
                    initRecy()
                    try {
                        // The fourth argument is 1 only for the last item, and i is the item's
                        // index. With 3 items, i=0 and i=1 pass 0 and i=2 passes 1.
                        fileSenderViewModel.send(
                            hostAddress!!, File(AppHelps.fruitList[i].path), AppHelps.fruitList[i].type, if (i + 1 == AppHelps.fruitList.size) 1 else 0, i
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Thread.sleep(200)
                }
            }
        }.start()
    }
    /**
     * Posts to the UI thread so it can be called from the send thread. Each call builds a new
     * layout manager and a new adapter instead of updating the existing one.
     */
    fun initRecy(){
        runOnUiThread {
            val layoutManager= StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL)
            findViewById<RecyclerView>(R.id.rv_send).layoutManager=layoutManager
            val adapter= SendAdapter(AppHelps.fruitList,this)
            findViewById<RecyclerView>(R.id.rv_send).adapter=adapter
        }

    }

    /**
     * Already on the UI thread, so the inner runOnUiThread runs at once and the label is set
     * before the ad call.
     */
    fun sendOver(){
        runOnUiThread {
            runOnUiThread {
                findViewById<TextView>(R.id.tv_sendstate).text="已发送完成"
            }
            DaStar.get().getDaCpAd(this)
        }
    }
    private fun initDevice(){
        // Without the P2P service, the activity finishes and returns here; onCreate then stops
        // early because isFinishing is true.
        wifiP2pManager=(getSystemService(Context.WIFI_P2P_SERVICE)as? WifiP2pManager)?:run{
            finish()
            Toast.makeText(applicationContext,"当前设备不支持",Toast.LENGTH_SHORT).show()
            return
        }
        // directActionListener is passed both to the channel and to the receiver, so channel loss
        // and broadcast events reach the same handlers.
        wifiP2pChannel=wifiP2pManager.initialize(this,mainLooper,directActionListener)
        broadcastReceiver=DirectBroadcastReceiver(wifiP2pManager,wifiP2pChannel,directActionListener)
        registerReceiver(broadcastReceiver, DirectBroadcastReceiver.intentFilter)
    }
    /**
     * cancelConnect withdraws a pending invitation and removeGroup leaves a formed group; either
     * result is only logged.
     */
    private fun disconnect(){
        wifiP2pManager.cancelConnect(wifiP2pChannel,object:WifiP2pManager.ActionListener{
            override fun onSuccess() {
                Log.e("xwhsend","cancelConnect onSuccess")
            }

            override fun onFailure(reasonCode: Int) {
                Log.e("xwhsend","cancelConnect onFailure:$reasonCode")
            }
        })
        wifiP2pManager.removeGroup(wifiP2pChannel,null)
    }
    /**
     * Empties the list first so stale peers are not matched; new results arrive later through
     * onPeersAvailable.
     */
    internal fun searchfacility(){
        peerList.clear()
        wifiP2pManager.discoverPeers(wifiP2pChannel ,object :WifiP2pManager.ActionListener{
            override fun onSuccess() {
                Log.e("xwhsend","discoverPeers Success")
            }

            override fun onFailure(reasonCode: Int) {
                Log.e("xwhsend","discoverPeers Failure："+reasonCode)
            }

        })
    }
    /**
     * Uses push-button WPS setup. onSuccess only means the request was accepted, and the
     * connection itself is reported later through onConnectionInfoAvailable.
     */
    private fun connect(wifiP2pDevice: WifiP2pDevice){
        val config=WifiP2pConfig().apply {
            deviceAddress=wifiP2pDevice.deviceAddress
            wps.setup=WpsInfo.PBC
        }
        wifiP2pManager.connect(wifiP2pChannel,config,object :WifiP2pManager.ActionListener{
            override fun onSuccess() {
                Log.e("xwhsend","connect onSuccess")
            }

            override fun onFailure(reason: Int) {
                Log.e("xwhsend","connect onFailure")
                Toast.makeText(applicationContext,"连接失败",Toast.LENGTH_SHORT).show()
                // A failed connect request closes the screen, so it is not retried automatically.
                finish()
            }

        })
    }
    /**
     * Every exit through finish(), including the failure paths, plays the slide animation.
     */
    override fun finish(){
        super.finish()
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }
}
