/*
 * Shows the DLNA devices found on the network, connects to the one the user taps, and casts the
 * media path passed in the intent to it. onCreate reads the extras, checks the location permission
 * and wires the clicks. The first instance then starts DLNAManager browsing and publishes each
 * device list through HelpDlanSend; later instances poll that shared list instead. A tap calls
 * DLNAPlayer.connect, onConnect runs startPlay, and the start callback sets connectAdjust for a
 * watcher thread that shows the result. onAdjustView then reveals the stop, play, pause and mute
 * buttons bound to the player's callback.
 */
package com.gardetia.shadowplayer.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.hhw.da.core.DaStar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.gardetia.shadowplayer.HelpDlanSend
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.adap.DevicesAdapter
import com.ykbjson.lib.screening.DLNAManager
import com.ykbjson.lib.screening.DLNAPlayer
import com.ykbjson.lib.screening.bean.DeviceInfo
import com.ykbjson.lib.screening.bean.MediaInfo
import com.ykbjson.lib.screening.listener.DLNAControlCallback
import com.ykbjson.lib.screening.listener.DLNADeviceConnectListener
import com.ykbjson.lib.screening.listener.DLNARegistryListener
import com.ykbjson.lib.screening.listener.DLNAStateCallback

import org.fourthline.cling.model.action.ActionInvocation

/**
 * The class is its own DLNADeviceConnectListener: onCreate passes it to
 * DLNAPlayer.setConnectListener, so onConnect and onDisconnect below receive the connect outcome.
 */
class DlnaActivity : AppCompatActivity(), DLNADeviceConnectListener{
    //DLNA投屏
    private var mMediaPath: String? =null
    /**
     * Filled either from the registry listener's device list or from the polling thread's copy of
     * HelpDlanSend.list, and read by the item click handler at tap time.
     */
    internal var mDevicesAdapter: DevicesAdapter? =null
    private var mDLNARegistryListener: DLNARegistryListener? =null
    private var mDLNAPlayer: DLNAPlayer? =null
    private var mDeviceListView: ListView? =null
    private var mCastPathUrl=""
    /**
     * Set only in onConnect on success and never read in this class.
     */
    private var mDeviceInfo: DeviceInfo? =null
    /**
     * Becomes MediaInfo.mediaType in startPlay and is chosen from the intent's "type" extra in
     * onCreate.
     */
    private var curItemType: Int=0
    /**
     * Tracks whether location permission was granted, in initPermission or applyPermission,
     * alongside the colour of cv_completedlna.
     */
    private var permission=false
    /**
     * 0 means pending, 1 means cast succeeded and 2 means cast failed or the device connection
     * did. The watcher thread in initRecy reads it.
     */
    @Volatile internal var connectAdjust: Int=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dlna)
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // The returned directory is discarded, so this line only has the framework create the
        // app's external documents folder if it is missing.
        getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        DLNAManager.setIsDebugMode(false)
        val builder= StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        // Stays null when the intent has no "path" extra; startPlay needs it non-null.
        mMediaPath = intent.getStringExtra("path")
        Log.e("xwhPath73", mMediaPath.toString())
        // With no "type" extra getIntExtra returns 1, so curItemType becomes 3. Type 2 stays 2,
        // type 3 becomes 1, and any other value keeps the default 2.
        curItemType = 2
        when(intent.getIntExtra("type", 1)) {
            1->{curItemType = 3}
            2->{curItemType = 2}
            3->{curItemType = 1}
        }

        mDeviceListView = findViewById(R.id.deviceListView)
        initPermission()
        onClick()
        // initRecy runs before the adapter and player exist; this works because its listener reads
        // mDevicesAdapter and mDLNAPlayer only when an item is tapped.
        initRecy()

        mDevicesAdapter = DevicesAdapter(this)
        mDeviceListView?.adapter = mDevicesAdapter
        mDLNAPlayer = DLNAPlayer(this)
        mDLNAPlayer!!.setConnectListener(this)
        // HelpDlanSend.apply turns true only after the first device list arrives. Later instances
        // opened while that screen lives therefore skip init and copy the shared list every second
        // instead; when it closes, apply turns false again.
        if (!HelpDlanSend.apply){
            // Browsing begins only after onConnected. That callback registers the registry
            // listener and then starts the browser, so device changes are reported to
            // mDLNARegistryListener.
            DLNAManager.getInstance().init(
                this,
                object : DLNAStateCallback {
                    override fun onConnected() {
                        Log.d("DlnaActivityTag106", "DLNAManager ,onConnected")
                        mDLNARegistryListener = object : DLNARegistryListener() {
                            override fun onDeviceChanged(deviceInfoList: List<DeviceInfo>) {
                                //首先通过onDeviceChanged()方法来监听DLNA设备的变化。
                                HelpDlanSend.apply = true
                                // Published so later instances can show the same devices without
                                // starting their own browser.
                                HelpDlanSend.list = deviceInfoList
                                try {
                                    mDevicesAdapter?.clear()
                                    mDevicesAdapter?.addAll(deviceInfoList)
                                    mDevicesAdapter?.notifyDataSetChanged()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                Log.e("tag86", "success")
                            }
                        }

                        DLNAManager.getInstance().registerListener(mDLNARegistryListener)
                        // Passes 60 * 60 = 3600 to startBrowser.
                        DLNAManager.getInstance().startBrowser(60 * 60)
                    }

                    override fun onDisconnected() {
                        Log.d("DlnaActivityTag106", "DLNAManager ,onDisconnected")
                    }
                }
            )
        }else{
            // This polling thread loops until the screen is destroyed. If HelpDlanSend.list is
            // null, the throw happens inside the try and is only printed.
            object:Thread(){
                override fun run() {
                    while (!isDestroyed){
                        sleep(1_000L)
                        runOnUiThread {
                            try {
                                mDevicesAdapter?.clear()
                                mDevicesAdapter?.addAll(HelpDlanSend.list!!)
                                mDevicesAdapter?.notifyDataSetChanged()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    }
                }
            }.start()
        }
        DaStar.get().getDaBlsAd(this, "hight", 90, "containerid", "FL_dlna")
    }

    /**
     * Binds the device tap handler that swaps the screen to the loading card, starts the result
     * watcher and connects to the chosen device.
     */
    private fun initRecy(){
        if (mDeviceListView != null) {
            mDeviceListView!!.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    if(curItemType==0){
                        Log.e("DlnaActivityTag125", "1")
                        return@OnItemClickListener
                    }
                    Log.e("DlnaActivityTag125", "2")
                    // A null item ends the tap before any view changes, so the completion card
                    // stays visible.
                    val item: DeviceInfo =  mDevicesAdapter!!.getItem(position) ?: return@OnItemClickListener
                    // Disabling and hiding cv_completedlna keeps it from being tapped while
                    // cv_dlnaconnectloading shows progress.
                    this@DlnaActivity.findViewById<CardView>(R.id.cv_completedlna).isEnabled=false
                    this@DlnaActivity.findViewById<CardView>(R.id.cv_completedlna).visibility= View.GONE
                    this@DlnaActivity.findViewById<CardView>(R.id.cv_dlnaconnectloading).visibility=View.VISIBLE

                    Glide.with(applicationContext)
                        .asGif()
                        .load(R.drawable.loading)
                        .into(this@DlnaActivity.findViewById<ImageView>(R.id.iv_dlnaconnectloading))

                    // Spins until connectAdjust becomes 1 or 2 in the startPlay or connect
                    // callbacks, then shows the result once and exits. Each tap starts from 0.
                    connectAdjust=0
                    // connectAdjust is @Volatile, which lets this thread see the writes the
                    // callbacks make on other threads. The UI changes go through runOnUiThread
                    // because this thread may not touch views.
                    object:Thread(){
                        override fun run() {
                            while (true){
                                if(connectAdjust==1){
                                    runOnUiThread {
                                        Glide.with(applicationContext)
                                            .load(R.drawable.success)
                                            .into(this@DlnaActivity.findViewById<ImageView>(R.id.iv_dlnaconnectloading))
                                        this@DlnaActivity.findViewById<TextView>(R.id.tv_dlnaconnectloading).text="投送成功"
                                    }
                                    break
                                }else if(connectAdjust==2){
                                    runOnUiThread {
                                        Glide.with(applicationContext)
                                            .load(R.drawable.failure)
                                            .into(this@DlnaActivity.findViewById<ImageView>(R.id.iv_dlnaconnectloading))
                                        this@DlnaActivity.findViewById<TextView>(R.id.tv_dlnaconnectloading).text="投送失败，请重试或重启TV设备"
                                    }
                                    break
                                }
                            }
                        }
                    }.start()
                    // The outcome arrives in onConnect, which starts playback only on success, or in
                    // onDisconnect.
                    mDLNAPlayer!!.connect(item)
                    Log.e("DlnaActivityTag125", "connect")
                }
        }
    }
    /**
     * mDLNARegistryListener is non-null only in the instance whose DLNAManager init reached
     * onConnected, so only that instance unregisters and resets the shared flag. Every instance
     * destroys its own player.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The screen that browses stops it, so the next screen starts browsing anew.
        if (mDLNARegistryListener != null) {
            DLNAManager.getInstance().unregisterListener(mDLNARegistryListener)
            DLNAManager.getInstance().stopBrowser()
            HelpDlanSend.apply = false
        }
        mDLNAPlayer?.destroy()
    }

    //显示播放控制按钮并绑定回调
     private fun adjustOperation(callback: DLNAControlCallback) {
         // All view work is posted to the UI thread, whichever thread onAdjustView calls this
         // from. The layout becomes visible and each button is bound to the same control callback
         // from start.
         runOnUiThread {
             findViewById<LinearLayout>(R.id.ly_operation).visibility=View.VISIBLE
             // After stop is issued the toast and finish run at once, without waiting for the
             // callback's result, and exceptions from stop skip both.
             findViewById<MaterialCardView>(R.id.mcv_stop).setOnClickListener {
                 try {
                     mDLNAPlayer!!.stop(callback)
                     Toast.makeText(applicationContext, "已断开连接", Toast.LENGTH_SHORT).show()
                     finish()
                 } catch (e: Exception) {
                     e.printStackTrace()
                 }
             }
             findViewById<MaterialCardView>(R.id.mcv_play).setOnClickListener {
                 try {
                     mDLNAPlayer!!.play(callback)
                 } catch (e: Exception) {
                     e.printStackTrace()
                 }
             }
             findViewById<MaterialCardView>(R.id.mcv_pause).setOnClickListener {
                 try {
                     mDLNAPlayer!!.pause(callback)
                 } catch (e: Exception) {
                     e.printStackTrace()
                 }
             }
             // Always passes true, so this button only mutes.
             findViewById<MaterialCardView>(R.id.mcv_mute).setOnClickListener {
                 try {
                     mDLNAPlayer!!.mute(true, callback);
                 } catch (e: Exception) {
                     e.printStackTrace()
                 }
             }
         }

     }

    /**
     * The back icon closes the screen through the overridden finish, so it gets the slide
     * animation.
     */
    private fun onClick(){
        findViewById<ImageView>(R.id.iv_dlnaback).setOnClickListener {
            finish()
        }
    }

    /**
     * Green marks the completion card when coarse location is already granted and grey when it is
     * not; the grey case also opens the request dialog.
     */
    private fun initPermission(){
        if(XXPermissions.isGranted(applicationContext, Permission.ACCESS_COARSE_LOCATION)){
            findViewById<CardView>(R.id.cv_completedlna).setCardBackgroundColor(Color.parseColor("#FF07C160"))
            permission=true
        }else{
            findViewById<CardView>(R.id.cv_completedlna).setCardBackgroundColor(Color.parseColor("#FF898989"))
            permission=false
            showReceivePermissionsDialog()
        }
    }
    /**
     * setCancelable(false) leaves only the two buttons to close the dialog. Dismiss also finishes
     * the screen, while confirm starts the request and then closes the dialog.
     */
    private fun showReceivePermissionsDialog() {
        val permissionsDialog=Dialog(this, R.style.DialogTheme)
        val dialogView= View.inflate(this, R.layout.dialog_permissions, null)
        permissionsDialog.setContentView(dialogView)
        val window: Window? =permissionsDialog.window
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        permissionsDialog.show()
        permissionsDialog.setCancelable(false)
        permissionsDialog.findViewById<TextView>(R.id.tv_permisstitle).text="申请权限"
        permissionsDialog.findViewById<TextView>(R.id.tv_permissdesc).text="投屏需要获取位置权限"
        permissionsDialog.findViewById<CardView>(R.id.cv_permissdismiss).setOnClickListener {
            permissionsDialog.dismiss()
            finish()
        }
        permissionsDialog.findViewById<CardView>(R.id.cv_permissconfirm).setOnClickListener {
            applyPermission()
            permissionsDialog.dismiss()
        }
    }
    /**
     * Requests coarse location. A partial grant (all == false) shows a toast and returns with
     * permission still false and the card still grey.
     */
    private fun applyPermission(){
        XXPermissions.with(this)
            .permission(Permission.ACCESS_COARSE_LOCATION)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (!all) {
                        Toast.makeText(applicationContext,"请授予我们全部权限",Toast.LENGTH_SHORT).show()
                        return
                    }
                    permission=true
                    findViewById<CardView>(R.id.cv_completedlna).setCardBackgroundColor(Color.parseColor("#FF07C160"))
                    // With the permission granted but the GPS provider off, the user is sent to
                    // the system location settings screen.
                    if(!getGpsStatus()){
                        Toast.makeText(applicationContext,"请打开定位服务",Toast.LENGTH_SHORT).show()
                        goToOpenGps()
                    }
                }

                // When the denial is permanent, XXPermissions opens the settings page for the
                // denied permissions; an ordinary denial does nothing.
                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    if (never) {
                        XXPermissions.startPermissionActivity(applicationContext, permissions)
                    }
                }
            })
    }
    /**
     * Only the GPS provider is checked, so location that is on through another provider still
     * counts as off here.
     */
    private fun getGpsStatus(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 返回值：true 定位服务已打开  false 定位服务未打开
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
    private fun goToOpenGps() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivity(intent)
    }

    /**
     * Every finish call in this class, including the permission dialog and stop button paths, ends
     * with the right_in/right_out transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }

    /**
     * Runs only from onConnect after CONNECT_OK. It builds the MediaInfo from the intent path and
     * curItemType, sets it as the player's data source and then starts playback.
     */
    private fun startPlay() {
        val url=mMediaPath!!
        val mediaItem= MediaInfo()
        if (!TextUtils.isEmpty(url)) {
            // mediaId is the path's bytes in Base64 on one line (NO_WRAP). With an empty path,
            // neither mediaId nor uri is set, and only mediaType goes to the player.
            mediaItem.mediaId = Base64.encodeToString(url.toByteArray(), Base64.NO_WRAP)
            mediaItem.uri = url
        }
        mediaItem.mediaType = curItemType
        mDLNAPlayer!!.setDataSource(mediaItem)

        mDLNAPlayer!!.start(object : DLNAControlCallback {
            // Setting 1 lets the watcher thread switch the loading card to the success image and
            // text.
            override fun onSuccess(invocation: ActionInvocation<*>?) {
                Toast.makeText(this@DlnaActivity, "投屏成功", Toast.LENGTH_SHORT).show()
                connectAdjust=1
            }

            override fun onFailure(
                invocation: ActionInvocation<*>?,
                errorCode: Int,
                errorMsg: String?
            ) {
                Toast.makeText(this@DlnaActivity, "投屏失败", Toast.LENGTH_SHORT).show()
                connectAdjust=2
            }

            // The player hands back a callback here, and the control buttons reuse it for stop,
            // play, pause and mute.
            override fun onAdjustView(callback: DLNAControlCallback) {
                // 使用返回的回调对象在回调处进行操作
                Log.e("xwhDlnaAc476", "onAdjustView")
                adjustOperation(callback)
            }

            // Received events are ignored; only success, failure and onAdjustView drive this
            // screen.
            override fun onReceived(
                invocation: ActionInvocation<*>?,
                vararg extra: Any?
            ) {
            }
        })
    }

    override fun onConnect(deviceInfo: DeviceInfo?, errorCode: Int) {
        // Only CONNECT_OK starts playback. Any other code is a failed cast.
        if (errorCode == DLNAPlayer.CONNECT_OK) {
            mDeviceInfo=deviceInfo
            Toast.makeText(applicationContext,"连接设备成功",Toast.LENGTH_SHORT).show()
            startPlay()
            // Called only after a successful connect, right after playback is requested.
            DaStar.get().getDaCpAd(this)
        } else connectAdjust=2
    }

    override fun onDisconnect(deviceInfo: DeviceInfo?, type: Int, errorCode: Int) {
        // Every disconnect shows the failure toast, whatever the type or code, and fails the cast.
        Toast.makeText(applicationContext,"连接设备失败",Toast.LENGTH_SHORT).show()
        // When the watcher has already exited after a 1, this later 2 changes nothing on screen
        // until the next tap resets connectAdjust to 0.
        connectAdjust=2
    }
}
