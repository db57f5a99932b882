/*
 * Makes this device a Wi-Fi Direct group owner so another device can connect and send files to it,
 * and shows a QR code built from this device's P2P name until the transfer list appears. onCreate
 * calls initDevice to get the P2P channel and register the broadcast receiver, then createGroup,
 * which clears any old group before creating a new one. The shared listener tracks whether this
 * device owns a formed group. Receiving is handed to the FileReceiverChannel view model. initRecy
 * and receiveOver change views through runOnUiThread, and onDestroy unregisters the receiver,
 * removes the group and closes the connection.
 */
package com.gardetia.shadowplayer.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.hhw.da.core.DaStar
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.adap.ReceiveAdapter
import com.gardetia.shadowplayer.utils.AppHelps
import com.gardetia.shadowplayer.utils.DirectActionListener
import com.gardetia.shadowplayer.utils.DirectBroadcastReceiver
import com.gardetia.shadowplayer.utils.FileReceiverChannel
import com.yzq.zxinglibrary.encode.CodeCreator
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ReceiveActivity : AppCompatActivity() {

    /**
     * Assigned only when the P2P service exists, so onDestroy checks isInitialized before using
     * it.
     */
    lateinit var wifiP2pManager: WifiP2pManager
    lateinit var wifiP2pChannel: WifiP2pManager.Channel

    private var broadcastReceiver: BroadcastReceiver? = null
    //文件路径
    private val sdDir: File = Environment.getExternalStorageDirectory()
    /**
     * The path ends with a separator, so a file name can be appended to it directly.
     */
    private val filepath = sdDir.toString() + "/UniversalReceive/" //存放路径
    private val fileReceiverViewModel by viewModels<FileReceiverChannel>()
    //是否有 p2p 连接
    private var connectionInfoAvailable = false
    private var devicename: String = "--"
    /**
     * The same listener goes to the channel, for channel-loss callbacks, and to
     * DirectBroadcastReceiver, for the other P2P events.
     */
    private val directActionListener = object : DirectActionListener {
        override fun wifiP2pEnabled(enabled: Boolean) {
            Log.e("xwhFileSend", "wifiP2pEnabled: $enabled")
        }

        override fun onConnectionInfoAvailable(wifiP2pInfo: WifiP2pInfo) {
            Log.e("xwhFileSend", "onConnectionInfoAvailable")
            Log.e("xwhFileSend", "isGroupOwner：${wifiP2pInfo.isGroupOwner}")
            Log.e("xwhFileSend", "groupFormed：${wifiP2pInfo.groupFormed}")
            // Set to true only when a group is formed and this device owns it; when the device
            // joins as a client, the earlier value is kept.
            if (wifiP2pInfo.groupFormed && wifiP2pInfo.isGroupOwner) {
                connectionInfoAvailable = true
            }
        }

        override fun onDisconnection() {
            connectionInfoAvailable = false
            Log.e("xwhFileSend", "onDisconnection")
        }

        override fun onSelfDeviceAvailable(wifiP2pDevice: WifiP2pDevice) {
            Log.e("xwhFileSend", "onSelfDeviceAvailable: \n$wifiP2pDevice")
            Log.e("xwhFileSend", "thenname: ${wifiP2pDevice.deviceName}")
            this@ReceiveActivity.devicename = wifiP2pDevice.deviceName
            // The QR content is a fixed prefix followed by the device name, drawn at 400 by 400
            // pixels; the view is updated here because this callback runs on the main thread.
            val qrBitmap = CodeCreator.createQRCode("NewFacilityCode" + this@ReceiveActivity.devicename, 400, 400, null)
            findViewById<ImageView>(R.id.iv_receiveqrc).setImageBitmap(qrBitmap)
        }

        override fun onPeersAvailable(wifiP2pDeviceList: Collection<WifiP2pDevice>) {
            Log.e("xwhFileSend", "onPeersAvailable , size:${wifiP2pDeviceList.size}")
            wifiP2pDeviceList.forEach { wifiP2pDevice ->
                Log.e("xwhFileSend", "wifiP2pDevice: $wifiP2pDevice")
            }

        }

        override fun onChannelDisconnected() {
            Log.e("xwhFileSend", "onChannelDisconnected")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive)
        // Assigning this flag replaces every other system UI flag on the decor view.
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        //设置点击事件
        onClick()
        // Must run before createGroup, which reads the lateinit manager and channel that
        // initDevice assigns.
        initDevice()
        // Without Wi-Fi Direct the screen is already closing: nothing else is set up.
        if (isFinishing) return
        createGroup()
        // The QR panel is shown and the list panel hidden until initRecy swaps them back.
        findViewById<LinearLayout>(R.id.ly_receive).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ly_receiveqrc).visibility = View.VISIBLE
        AppHelps.receiveractivity = this
        //文件传输viewmodel
        fileReceiverViewModel.startListener()


        DaStar.get().getDaBlsAd(this, "hight", 90, "containerid","FL_rec")


    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when initDevice finished early, so no unregister is attempted then.
        broadcastReceiver?.let { unregisterReceiver(it) }
        // Group teardown runs asynchronously, so onDestroy returns before it completes; it runs in
        // a scope of its own, since lifecycleScope is already cancelled here.
        if (::wifiP2pManager.isInitialized) MainScope().launch { removeGroupIfNeed() }

        try {
            // Exceptions from closing are swallowed so that onDestroy still completes.
            fileReceiverViewModel.closeConnection()
        }catch (e:Exception){

        }

    }

    /**
     * 设置点击事件
     */
    private fun onClick() {
        findViewById<ImageView>(R.id.iv_recriveback).setOnClickListener {
            finish()
        }
    }

    /**
     * 设置适配器
     */
    fun initRecy() {
        runOnUiThread {
            findViewById<LinearLayout>(R.id.ly_receive).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ly_receiveqrc).visibility = View.GONE
            // A span count of 1 with vertical orientation gives a single-column list.
            val staggeredGridLayoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
            findViewById<RecyclerView>(R.id.rv_receive).layoutManager = staggeredGridLayoutManager
            //生成适配器实例
            val adapter = ReceiveAdapter(AppHelps.fruitAll, this)
            findViewById<RecyclerView>(R.id.rv_receive).adapter = adapter
        }
    }


    fun receiveOver() {
        runOnUiThread {
            // Sets the completion status text on the UI thread.
            findViewById<TextView>(R.id.tv_receivestate).text = "文件接收完成"

            DaStar.get().getDaCpAd(this)

        }
    }


    override fun finish() {
        super.finish()
        // Runs after super.finish on every close, including the early finish in initDevice, so
        // each exit slides out.
        this.overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }


    /******======================================************下面是wifi* P2P************************************************************************/

    private fun initDevice() {
        //获取 WifiP2pManager
        val manager = getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager ?: run {
            // A missing P2P service ends the screen; onCreate sees isFinishing and skips the rest
            // of the setup.
            finish()
            return
        }

        // 注册 接收器
        wifiP2pManager = manager
        // Channel callbacks are delivered on the main looper.
        wifiP2pChannel = wifiP2pManager.initialize(this, this.mainLooper, directActionListener)
        broadcastReceiver = DirectBroadcastReceiver(wifiP2pManager, wifiP2pChannel, directActionListener)
        registerReceiver(broadcastReceiver, DirectBroadcastReceiver.intentFilter)
    }

    private fun createGroup() {
        lifecycleScope.launch {
            // Suspends until any existing group has been removed, so createGroup is only issued
            // after teardown has reported back.
            removeGroupIfNeed()

            wifiP2pManager.createGroup(wifiP2pChannel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    Log.e("xwhFileSend", "createGroup onSuccess")
                }

                // A failure is only logged; the QR panel stays on screen either way.
                override fun onFailure(reason: Int) {
                    Log.e("xwhFileSend", "createGroup onFailure: $reason")
                }
            })

        }
    }

    /**
     * Resumes exactly once on every path: no group, removal success or removal failure. Failures
     * are not reported, so callers always go on. Cancelling the coroutine does not cancel the
     * pending P2P request.
     */
    suspend fun removeGroupIfNeed() = suspendCancellableCoroutine<Unit> { cancellableContinuation ->
        wifiP2pManager.requestGroupInfo(wifiP2pChannel, object : WifiP2pManager.GroupInfoListener {
            override fun onGroupInfoAvailable(wifiP2pGroup: WifiP2pGroup?) {
                if (wifiP2pGroup == null) {
                    cancellableContinuation.resume(Unit)
                } else {
                    wifiP2pManager.removeGroup(wifiP2pChannel, object : WifiP2pManager.ActionListener {
                        override fun onSuccess() {
                            cancellableContinuation.resume(Unit)
                        }

                        override fun onFailure(reason: Int) {
                            cancellableContinuation.resume(Unit)
                        }

                    })
                }
            }
        })
    }

}
