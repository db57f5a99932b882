/*
 * Lets the user pick installed apps, audio, pictures and videos across four ViewPager2 pages, then
 * send the picked files by scanning a QR code. Each page loads once, the first time it is
 * selected. It checks storage permission, queries MediaStore or the package manager on a worker
 * thread, and fills a three-column grid on the UI thread. Selections arrive through
 * adjustSendfiles and collect in fruitall, whose count drives the completion button. That button
 * needs WLAN on plus camera and fine-location permission. It then opens the scanner with request
 * code 13. A matching scan result copies fruitall into AppHelps.fruitList and starts SendActivity
 * with the scanned device name.
 */
package com.gardetia.shadowplayer.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.adap.AllPictureAdapter
import com.gardetia.shadowplayer.adap.AppsAdapter
import com.gardetia.shadowplayer.adap.AudiosAdapter
import com.gardetia.shadowplayer.adap.ViewPagerAdapter
import com.gardetia.shadowplayer.fruit.AppsFragment
import com.gardetia.shadowplayer.fruit.AudiosFragment
import com.gardetia.shadowplayer.fruit.FruitAllList
import com.gardetia.shadowplayer.fruit.FruitAppsList
import com.gardetia.shadowplayer.fruit.FruitAudioList
import com.gardetia.shadowplayer.fruit.FruitPictureList
import com.gardetia.shadowplayer.fruit.PicturesFragment
import com.gardetia.shadowplayer.fruit.VideosFragment
import com.gardetia.shadowplayer.utils.AppHelps
import com.gardetia.shadowplayer.utils.GeneralUtils
import com.yzq.zxinglibrary.android.CaptureActivity
import com.yzq.zxinglibrary.bean.ZxingConfig
import kotlinx.android.synthetic.main.activity_choose_all.*
import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Formatter
import java.util.Locale

/**
 * The suppression covers the deprecated platform calls used below, such as systemUiVisibility,
 * startActivityForResult, onActivityResult, getColumnIndex and BigDecimal.ROUND_UP.
 */
@Suppress("DEPRECATION")
class ChooseAllActivity : AppCompatActivity() {

    /**
     * The four pages are created once, and their order in initViewpager2 fixes the page indexes 0
     * to 3. Those indexes must stay in step with the when blocks in onPageSelected and
     * getPermission and with the tab clicks.
     */
    private val fmapps = AppsFragment()
    private val fmaudios = AudiosFragment()
    private val fmpictures = PicturesFragment()
    private val fmvideos = VideosFragment()

    //保存选中文件
    private val fruitall = ArrayList<FruitAllList>()

    /**
     * Backing lists for the apps, audio, picture and video grids. Each scan clears its list and
     * refills it, and the adapter is built over that same list.
     */
    private val fruitapp = ArrayList<FruitAppsList>()
    private val fruitaudio = ArrayList<FruitAudioList>()
    private val fruitpicture = ArrayList<FruitPictureList>()
    /**
     * Videos reuse FruitAudioList and are told apart from audio only by the type argument, 2 for
     * video and 1 for audio.
     */
    private val fruitvideo = ArrayList<FruitAudioList>()

    /**
     * First-visit flags for pages 0 to 3, set just before the page's init method runs. gainApps,
     * gainAudios, gainPictures and gainVideos reset their flag to false when storage permission is
     * missing, so the page retries the next time it is selected.
     */
    private var initvp1      = false
    private var initvp2      = false
    private var initvp3      = false
    private var initvp4      = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_all)

        // Asks for dark status-bar icons. Assigning the value replaces any other system UI flags
        // set on the decor view.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        //等界面初始化完成，再去设置点击事件和ViewPager2
        vp_chooseall.post {
            // Runs inside post so the listeners and the pager are set up after the layout is
            // attached. No page content is scanned until onPageSelected fires for a page.
            onClick()
            initViewpager2()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun onClick(){
        //回退
        iv_chooseallback.setOnClickListener {
            this.finish()
        }

        //跳转至应用
        cv_tranapps.setOnClickListener {
            // Each tab card jumps to its fixed page index with a smooth scroll. The highlight
            // itself is changed only in onPageSelected.
            vp_chooseall.setCurrentItem(0 ,true)
        }

        //跳转至录音
        cv_tranaudios.setOnClickListener {
            vp_chooseall.setCurrentItem(1, true)
        }

        //跳转至图片
        cv_tranpictures.setOnClickListener {
            vp_chooseall.setCurrentItem(2, true)
        }

        //跳转至视频
        cv_tranvideos.setOnClickListener {
            vp_chooseall.setCurrentItem(3, true)
        }

        //点击完成，扫描二维码发送选中文件
        cv_completeall.setOnClickListener {
            // With nothing selected the button does nothing at all.
            if (fruitall.size != 0){
                if (GeneralUtils.getWlanStatus(applicationContext)){
                    // Both camera and fine location must already be granted to skip the
                    // explanation dialog. If either is missing, the user goes through
                    // showSendPermissionsDialog and then startZXing.
                    if (XXPermissions.isGranted(applicationContext, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)){
                        val intent = Intent(this, CaptureActivity::class.java)
                        val config = ZxingConfig()
                        // Hides the scanner's album button, so codes can only come from the
                        // camera.
                        config.showAlbum = false
                        intent.putExtra("zxingConfig", config)
                        // Request code 13 is the only one onActivityResult reacts to.
                        startActivityForResult(intent, 13)     //传输二维码（代表发送文件）
                    }else{
                        showSendPermissionsDialog()     //动态申请相机权限
                    }
                }else{
                    //WiFi未打开则尝试自动打开WiFi
                    try {
                        // Only a failure gives feedback, through a toast. When WLAN is switched on
                        // here the scan does not start, so the user has to tap the button again.
                        GeneralUtils.setWlanStatus(applicationContext, true)
                    }catch (e: Exception){
                        Toast.makeText(applicationContext, "请先打开WiFi", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Keeps fruitall in step with select and deselect events, then relabels and recolors the
     * completion button. Example: selecting two files shows "完成(2)" on the highlight color.
     * Deselecting both returns it to "完成" on grey.
     */
    @SuppressLint("SetTextI18n")
    fun adjustSendfiles(title: String, path: String, type: Int, operation: Boolean){
        if (operation)        //子fragment传回true值，代表选中
            // Adding does no duplicate check, so the same path selected twice is stored twice.
            fruitall.add(FruitAllList(title, path, type))
        else{           //子fragment传回false值，代表取消
            // The loop keeps overwriting pos, so it ends at the last entry with that path. A path
            // that is not in the list leaves pos at -1 and nothing is removed.
            var pos = -1
            fruitall.indices.forEach {
                if (path == fruitall[it].path)
                    pos = it
            }
            if (pos != -1) fruitall.removeAt(pos)
        }

        if (fruitall.size != 0){
            tv_completeall.text = "完成(${fruitall.size})"
            cv_completeall.setCardBackgroundColor(Color.parseColor("#FF07C160"))
        }else{
            tv_completeall.text = "完成"
            cv_completeall.setCardBackgroundColor(Color.parseColor("#FF898989"))
        }
    }

    /**
     * 设置左上tab为默认色
     */
    private fun defTransfer(){
        // Resets all four tabs to grey text with hidden indicators. onPageSelected calls this
        // first and then highlights only the selected tab.
        tv_tranapps      .setTextColor(Color.parseColor("#898989"))   //左上按钮字体颜色变灰
        v_tranapps       .visibility = View.GONE

        tv_tranaudios    .setTextColor(Color.parseColor("#898989"))
        v_tranaudios     .visibility = View.GONE

        tv_tranpictures  .setTextColor(Color.parseColor("#898989"))
        v_tranpictures   .visibility = View.GONE

        tv_tranvideos    .setTextColor(Color.parseColor("#898989"))
        v_tranvideos     .visibility = View.GONE
    }

    /**
     * 创建子Fragment
     * 设置监听，滑到某fragment才更改其对应头部按钮背景
     */
    private fun initViewpager2(){
        //左右滑动Viewpager
        val fms = ArrayList<Fragment>().apply {
            add(fmapps)       //第零项
            add(fmaudios)     //第一项
            add(fmpictures)   //第二项
            add(fmvideos)     //第三项
        }
        // The adapter gets the fragments in list order, so list index equals page position.
        val adapter = ViewPagerAdapter(this, fms)
        vp_chooseall.adapter = adapter

        //设置缓存多少页，避免对fragment进行不必要的销毁
        vp_chooseall.offscreenPageLimit = 4

        //监听ViewPager左右切换
        vp_chooseall.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            // Each selection recolors the tabs. On the first visit it also runs that page's init,
            // guarded by the matching initvp flag.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                defTransfer()

                when(position){
                    0 -> {
                        tv_tranapps.setTextColor(Color.parseColor("#FF07C160"))
                        v_tranapps .visibility = View.VISIBLE
                        // The flag is set before initApps, and gainApps may clear it again when
                        // permission is missing.
                        if (!initvp1){
                            initvp1 =true
                            initApps()
                        }
                    }
                    1 -> {
                        tv_tranaudios.setTextColor(Color.parseColor("#FF07C160"))
                        v_tranaudios .visibility = View.VISIBLE
                        if (!initvp2){
                            initvp2 =true
                            initAudios()
                        }
                    }
                    2 -> {
                        tv_tranpictures.setTextColor(Color.parseColor("#FF07C160"))
                        v_tranpictures .visibility = View.VISIBLE
                        if (!initvp3){
                            initvp3 =true
                            initPictures()
                        }
                    }
                    3 -> {
                        tv_tranvideos.setTextColor(Color.parseColor("#FF07C160"))
                        v_tranvideos .visibility = View.VISIBLE
                        if (!initvp4){
                            initvp4 =true
                            initVideos()
                        }
                    }
                }
            }
        })
    }

    //相机权限申请
    @SuppressLint("SetTextI18n")
    private fun showSendPermissionsDialog() {
        // Builds a custom dialog that explains why camera and location are needed before the
        // runtime request is made.
        val showPermiss = Dialog(this, R.style.DialogTheme)
        val view = View.inflate(this, R.layout.dialog_permissions, null)
        showPermiss.setContentView(view)
        val window = showPermiss.window
        window?.setGravity(Gravity.CENTER)
        // Full width with wrap-content height, centered on screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        showPermiss.show()

        showPermiss.findViewById<TextView>(R.id.tv_permisstitle).text = "申请权限"
        showPermiss.findViewById<TextView>(R.id.tv_permissdesc).text = "发送文件需要定位发现身边的接收设备，以及相机权限扫描接收机生成的二维码"

        showPermiss.findViewById<CardView>(R.id.cv_permissdismiss).setOnClickListener {
            showPermiss.dismiss()
        }
        // Confirming starts the runtime permission request through startZXing and closes the
        // dialog. Cancelling just closes it.
        showPermiss.findViewById<CardView>(R.id.cv_permissconfirm).setOnClickListener {
            startZXing()         //开启二维码扫描
            showPermiss.dismiss()
        }
    }

    /*** 发送 ***/
    private fun startZXing(){
        // Requests camera and fine location together, and opens the scanner only when every
        // requested permission is granted.
        XXPermissions.with(this)
            .permission(Permission.CAMERA)
            .permission(Permission.ACCESS_FINE_LOCATION)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, all: Boolean) {
                    // A partial grant shows a toast and does not open the scanner.
                    if (!all) {
                        Toast.makeText(applicationContext, "请授予我们全部权限", Toast.LENGTH_SHORT).show()
                        return
                    }
                    val intent = Intent(this@ChooseAllActivity, CaptureActivity::class.java)
                    val config = ZxingConfig()
                    config.showAlbum = false           // 是否显示相册按钮
                    intent.putExtra("zxingConfig", config)
                    startActivityForResult(intent, 13)     //传输二维码（代表发送文件）
                }
                override fun onDenied(permissions: List<String>, never: Boolean) {
                    // When the user has chosen never to be asked again, the app's permission
                    // settings page is opened for the denied permissions.
                    if (never) {
                        XXPermissions.startPermissionActivity(applicationContext, permissions)
                    }
                }
            })
    }

    //单独处理应用、图片、音频、视频的页面存储权限
    private fun getPermission(position: Int){
        // Requests MANAGE_EXTERNAL_STORAGE. When it is granted, position chooses which page
        // rescans, using the same 0 to 3 indexes as the pager. A partial grant returns silently.
        XXPermissions.with(this)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, all: Boolean) {
                    if (!all) {
                        return
                    }
                    when(position){
                        0 -> gainApps()
                        1 -> gainAudios()
                        2 -> gainPictures()
                        3 -> gainVideos()
                    }
                }
                override fun onDenied(permissions: List<String>, never: Boolean) {
                    if (never) {
                        XXPermissions.startPermissionActivity(applicationContext, permissions)
                    }
                }
            })
    }

    /*** VideoList ***/
    private fun initVideos(){
        //单击全部视频页去赋予权限
        findViewById<CardView>(R.id.cv_videosbutton).setOnClickListener {
            // Pressing the page's button shows a confirmation. Only "确定" goes on to the storage
            // request for page 3, and the dialog cannot be dismissed by tapping outside it.
            val builder = AlertDialog.Builder(this)
            builder.setMessage("使用该功能需要获取存储权限，以便访问文件相册。\n是否授予应用存储权限?\n")
            builder.setCancelable(false)
            builder.setPositiveButton("确定") { _, _ ->
                getPermission(3)
            }
            builder.setNegativeButton("取消") { _, _ -> }
            builder.create().show()
        }

        // Tries the scan at once, so a permission granted earlier fills the page without any
        // click.
        gainVideos()   //直接尝试获取视频
    }

    /**
     * Picks the permission to check by API level: MANAGE_EXTERNAL_STORAGE from Android 11 (R) on,
     * WRITE_EXTERNAL_STORAGE before that. Granted means a background scan starts, otherwise the
     * permission panel is shown.
     */
    fun gainVideos(){
        //可以使用requestExternalStorageManager或checkSelfPermission
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE)
            else
                XXPermissions.isGranted(applicationContext, Permission.WRITE_EXTERNAL_STORAGE)

        //判断是否临时授权存储读取权限
        if (permission){
            // The button is hidden and the text shows scanning progress until getLocalVideo swaps
            // the panel for the grid.
            findViewById<CardView>(R.id.cv_videosbutton) .visibility = View.GONE
            findViewById<TextView>(R.id.tv_videosdesc)   .text =  "正在扫描视频..."

            //开启线程扫描视频
            object : Thread(){
                override fun run() {
                    getLocalVideo()
                }
            }.start()
        }else{
            // Shows the permission panel and hides the grid, so any old results disappear when
            // permission is gone.
            findViewById<LinearLayout>(R.id.ly_videospermiss).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_videos)       .visibility = View.GONE

            findViewById<TextView>(R.id.tv_videosdesc).text =  "未授权存储权限，无法扫描到文件"
            findViewById<CardView>(R.id.cv_videosbutton).visibility = View.VISIBLE

            initvp4 =false      //更改状态，否则在后台拒绝权限，回来初始化视频相册状态还是true
        }
    }

    /**
     * Starts its own worker thread, so the calling thread returns right away.
     */
    private fun getLocalVideo(){
        Thread {
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI     //内容提供者路径
            val resolver = contentResolver                      //内容提供者Resolver，用于获取系统内容
            // Passing null as the projection returns all columns, with the newest DATE_ADDED rows
            // first. A null cursor skips the scan entirely, and the grid is never shown.
            val cursor = resolver.query(uri, null, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC")  //内容提供者

            if (cursor != null){
                // Clearing before the loop keeps a rescan from stacking duplicates on earlier
                // results.
                fruitvideo.clear()
                while (cursor.moveToNext()){
                    val vid = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                    val vp = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                    val vs = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                    val vn = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                    val vt = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))
                    // DATE_ADDED is stored in seconds. Multiplying by 1000 gives the milliseconds
                    // that SimpleDateFormat.format expects.
                    val vi = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) * 1000
                    val vd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(vi)
                    // Takes the text after the last dot: "/storage/emulated/0/a/b.mp4" gives
                    // "mp4". A path without a dot gives lastIndexOf -1, so the whole path is
                    // returned.
                    val vf = vp.substring(vp.lastIndexOf(".")+1)      //获取文件扩展名
                    val ve = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)).toInt()             //获取视频播放时长
                    val st = stringForTime(ve)

                    // Keeps only clips of at least 1000 ms whose file exists and whose path
                    // contains "storage/emulated/0". Example: a 999 ms clip is dropped.
                    if (ve >= 1000 && File(vp).exists() && !TextUtils.isEmpty(vp) && vp.contains("storage/emulated/0"))
                        fruitvideo.add(FruitAudioList(
                            vid,
                            vp,
                            bytes2kb(vs),
                            vn,
                            vt,
                            vd,
                            vf,
                            st,
                            2,
                            false
                        ))
                }
                // The adapter is built on the worker thread, but it is attached on the UI thread
                // together with the visibility swap.
                val adapter = AudiosAdapter(fruitvideo, this)
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.ly_videospermiss) .visibility =View.GONE
                    findViewById<RecyclerView>(R.id.rv_videos)        .visibility =View.VISIBLE
                    val manager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
                    findViewById<RecyclerView>(R.id.rv_videos)        .layoutManager = manager
                    findViewById<RecyclerView>(R.id.rv_videos)        .adapter = adapter
                }

                // The cursor is closed after the UI update has been posted. The adapter holds only
                // the list, not the cursor.
                cursor.close()
            }
        }.start()
    }

    /*** PictureList ***/
    private fun initPictures(){
        //单击全部图片页去赋予权限
        findViewById<CardView>(R.id.cv_picturesbutton1).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("使用该功能需要获取存储权限，以便访问文件相册。\n是否授予应用存储权限?\n")
            builder.setCancelable(false)
            builder.setPositiveButton("确定") { _, _ ->
                getPermission(2)
            }
            builder.setNegativeButton("取消") { _, _ -> }
            builder.create().show()
        }

        gainPictures()   //直接尝试获取图片
    }

    fun gainPictures(){
        //可以使用requestExternalStorageManager或checkSelfPermission
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE)
            else
                XXPermissions.isGranted(applicationContext, Permission.WRITE_EXTERNAL_STORAGE)

        //判断是否临时授权存储读取权限
        if (permission){
            findViewById<CardView>(R.id.cv_picturesbutton1) .visibility = View.GONE
            findViewById<TextView>(R.id.tv_picturesdesc1)   .text =  "正在扫描图片..."

            //开启线程扫描图片
            object : Thread(){
                override fun run() {
                    getPhoto()
                }
            }.start()
        }else{
            findViewById<LinearLayout>(R.id.ly_picturespermiss1).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_pictures)        .visibility = View.GONE

            findViewById<TextView>(R.id.tv_picturesdesc1).text =  "未授权存储权限，无法扫描到文件"
            findViewById<CardView>(R.id.cv_picturesbutton1).visibility = View.VISIBLE

            initvp3 =false      //更改状态，否则在后台拒绝权限，回来初始化图片相册状态还是true
        }
    }

    /**
     * Runs on the thread started by gainPictures. It queries five columns for JPEG and PNG MIME
     * types only, ordered by DATE_MODIFIED, newest first.
     */
    private fun getPhoto(){
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val contentResolver = applicationContext.contentResolver
        val cursor = contentResolver.query(uri,
            arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.TITLE),
            MediaStore.Images.ImageColumns.MIME_TYPE + " in(?, ?, ?)",
            arrayOf("image/jpeg","image/png","image/jpg"),
            MediaStore.Images.Media.DATE_MODIFIED + " desc")

        // Column indexes are looked up once before the loop rather than on each row.
        val ivpath = cursor?.getColumnIndex(MediaStore.Images.Media.DATA)
        val ivtitle = cursor?.getColumnIndex(MediaStore.Images.Media.TITLE)

        // Cleared before reading, so rescans replace the old results instead of appending to them.
        fruitpicture.clear()
        if (cursor!!.moveToFirst()){
            do {
                val path = cursor.getString(ivpath!!)
                // A null title becomes an empty string, while the path is used as it is.
                val title = cursor.getString(ivtitle!!) ?: ""

                if (path.contains("storage/emulated/0"))
                    // Pictures have no size, date or duration filter. Only the
                    // "storage/emulated/0" path check applies, and each is added with type 0.
                    fruitpicture.add(FruitPictureList(title, path, 0, false))
            }while (cursor.moveToNext())
        }
        runOnUiThread {
            findViewById<LinearLayout>(R.id.ly_picturespermiss1).visibility =View.GONE
            findViewById<RecyclerView>(R.id.rv_pictures)        .visibility =View.VISIBLE
            val manager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
            findViewById<RecyclerView>(R.id.rv_pictures)        .layoutManager = manager
            // The adapter is created inside the UI block over the already-filled list.
            val adapter = AllPictureAdapter(fruitpicture, this)
            findViewById<RecyclerView>(R.id.rv_pictures)        .adapter = adapter
        }
        cursor.close()
    }

    /*** AudioList ***/
    private fun initAudios(){
        //单击全部音频页去赋予权限
        findViewById<CardView>(R.id.cv_audiosbutton).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("使用该功能需要获取存储权限，以便访问文件相册。\n是否授予应用存储权限?\n")
            builder.setCancelable(false)
            builder.setPositiveButton("确定") { _, _ ->
                getPermission(1)
            }
            builder.setNegativeButton("取消") { _, _ -> }
            builder.create().show()
        }

        gainAudios()   //直接尝试获取音频
    }

    fun gainAudios(){
        //可以使用requestExternalStorageManager或checkSelfPermission
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE)
            else
                XXPermissions.isGranted(applicationContext, Permission.WRITE_EXTERNAL_STORAGE)

        //判断是否临时授权存储读取权限
        if (permission){
            findViewById<CardView>(R.id.cv_audiosbutton) .visibility = View.GONE
            findViewById<TextView>(R.id.tv_audiosdesc)   .text =  "正在扫描音频..."

            //开启线程扫描音频
            object : Thread(){
                override fun run() {
                    getLocalAudio()
                }
            }.start()
        }else{
            findViewById<LinearLayout>(R.id.ly_audiospermiss).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_audios)       .visibility = View.GONE

            findViewById<TextView>(R.id.tv_audiosdesc).text =  "未授权存储权限，无法扫描到文件"
            findViewById<CardView>(R.id.cv_audiosbutton).visibility = View.VISIBLE

            initvp2 =false      //更改状态，否则在后台拒绝权限，回来初始化音频列表状态还是true
        }
    }

    /**
     * Same flow as getLocalVideo, but for MediaStore audio. Rows are ordered by TITLE_KEY
     * descending, and each kept row is added with type 1.
     */
    private fun getLocalAudio(){
        Thread{
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI     //内容提供者路径
            val resolver = contentResolver                      //内容提供者Resolver，用于获取系统内容
            val cursor = resolver.query(uri, null, null, null, MediaStore.Audio.Media.TITLE_KEY+" DESC")                                            //内容提供者

            if (cursor != null){
                fruitaudio.clear()

                while (cursor.moveToNext()){
                    val aid = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                    val ap = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                    val vs = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))
                    val vn = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                    val vt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                    // Seconds are turned into milliseconds for date formatting, the same as with
                    // videos.
                    val vi = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)) * 1000
                    val vd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(vi)
                    val vf = ap.substring(ap.lastIndexOf(".")+1)
                    val ve = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)).toInt()             //获取媒体播放时长
                    val st = stringForTime(ve)

                    // Keeps entries of at least one second whose file exists under
                    // "storage/emulated/0".
                    if (ve >= 1000 && File(ap).exists() && !TextUtils.isEmpty(ap) && ap.contains("storage/emulated/0"))
                        fruitaudio.add(FruitAudioList(
                            aid,
                            ap,
                            bytes2kb(vs),
                            vn,
                            vt,
                            vd,
                            vf,
                            st,
                            1,
                            false
                        ))
                }
                // The grid is revealed and its adapter attached on the UI thread, after the whole
                // list has been filled.
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.ly_audiospermiss) .visibility =View.GONE
                    findViewById<RecyclerView>(R.id.rv_audios)        .visibility =View.VISIBLE
                    val manager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
                    findViewById<RecyclerView>(R.id.rv_audios)        .layoutManager = manager
                    val adapter = AudiosAdapter(fruitaudio, this)
                    findViewById<RecyclerView>(R.id.rv_audios)        .adapter = adapter
                }

                // Closed only inside the non-null branch, after the UI block has been posted.
                cursor.close()
            }
        }.start()
    }

    /*** AppList ***/
    private fun initApps(){
        //单击全部应用页去赋予权限
        findViewById<CardView>(R.id.cv_appsbutton).setOnClickListener {
            // Same confirmation flow as the other pages, leading to getPermission(0).
            val builder = AlertDialog.Builder(this)
            builder.setMessage("使用该功能需要获取存储权限，以便访问文件相册。\n是否授予应用存储权限?\n")
            builder.setCancelable(false)
            builder.setPositiveButton("确定") { _, _ ->
                getPermission(0)
            }
            builder.setNegativeButton("取消") { _, _ -> }
            builder.create().show()
        }

        gainApps()   //直接尝试获取apk
    }

    /**
     * The app list comes from the package manager, yet this page is still gated on the same
     * storage permission as the media pages.
     */
    fun gainApps(){
        //可以使用requestExternalStorageManager或checkSelfPermission
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE)
            else
                XXPermissions.isGranted(applicationContext, Permission.WRITE_EXTERNAL_STORAGE)

        //判断是否临时授权存储读取权限
        if (permission){
            findViewById<CardView>(R.id.cv_appsbutton) .visibility = View.GONE
            findViewById<TextView>(R.id.tv_appsdesc)   .text =  "正在扫描App..."

            //开启线程扫描应用
            object : Thread(){
                override fun run() {
                    getInstallApk()
                }
            }.start()
        }else{
            findViewById<LinearLayout>(R.id.ly_appspermiss).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_apps)       .visibility = View.GONE

            findViewById<TextView>(R.id.tv_appsdesc).text =  "未授权存储权限，无法扫描到文件"
            findViewById<CardView>(R.id.cv_appsbutton).visibility = View.VISIBLE

            initvp1 =false      //更改状态，否则在后台拒绝权限，回来初始化应用列表状态还是true
        }
    }

    /**
     * Runs on a worker thread and lists every installed package from getInstalledPackages(0). The
     * size comes from the length of the APK file at sourceDir, and each package is added with type
     * 5.
     */
    private fun getInstallApk(){
        val packages = packageManager.getInstalledPackages(0)
        fruitapp.clear()

        // Any exception aborts the whole loop. fruitapp then keeps only the entries added so far,
        // and the grid is never revealed.
        try {
            for (item in packages.indices){
                val appName = packages[item].applicationInfo.loadLabel(packageManager).toString()      //应用名称
                val pkName = packages[item].packageName                                            //包名
                val icon = packages[item].applicationInfo.loadIcon(packageManager)                           //应用图标
                val path = packages[item].applicationInfo.sourceDir      //安装包路径
                val f = File(path)
                // File.length returns 0 for a path it cannot read, and that shows up as "0.0KB".
                val size = f.length()

                // The app label, package name, icon, APK path and formatted size are stored for
                // each package, with false as the last argument.
                fruitapp.add(FruitAppsList(appName,pkName,icon,path,bytes2kb(size), 5, false))
            }

            runOnUiThread {
                findViewById<LinearLayout>(R.id.ly_appspermiss).visibility =View.GONE
                findViewById<RecyclerView>(R.id.rv_apps)       .visibility =View.VISIBLE
                val manager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
                findViewById<RecyclerView>(R.id.rv_apps)       .layoutManager = manager
                val adapter = AppsAdapter(fruitapp, this)
                findViewById<RecyclerView>(R.id.rv_apps)       .adapter = adapter
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //字节单位转换，使用BigDecimal除法
    @SuppressLint("DefaultLocale")
    private fun bytes2kb(bytes:Long):String{
        // Divides exactly with BigDecimal, two decimals, rounding away from zero. Megabytes are
        // used only when above 1.0. Example: 1572864 bytes is 1.50 MB, shown as "1.5MB". Exactly
        // 1048576 bytes gives 1.00, which is not above 1.0, so it shows "1024.0KB". 500 bytes
        // shows "0.49KB".
        val formatKB = BigDecimal(bytes)
        // ROUND_UP makes any nonzero byte count show at least 0.01 of its unit.
        val megaByte = formatKB.divide(BigDecimal(1024*1024), 2, BigDecimal.ROUND_UP).toFloat()       //保留两位小数，向上取整
        return if (megaByte>1.0) "${megaByte}MB" else
            formatKB.divide(BigDecimal(1024), 2, BigDecimal.ROUND_UP).toFloat().toString()+"KB"
    }

    /**
     * 获取音视频播放时间
     */
    private fun stringForTime(timeMs: Int): String {
        // Splits milliseconds into h:mm:ss, and into mm:ss when under an hour. Example: 3725000 ms
        // gives 3725 s, so hours 1, minutes 62 % 60 = 2 and seconds 5, shown as "1:02:05". 65000
        // ms gives "01:05". Leftover milliseconds are dropped.
        val buf = StringBuilder()
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        // The Formatter writes into buf, so format returns the text that was just built.
        // setLength(0) empties the buffer first.
        val sFormatter = Formatter(buf, Locale.getDefault())
        buf.setLength(0)
        return if (hours > 0) {
            sFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            sFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    //用于捕获二维码扫描界面传回过来的返回值
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan started with request code 13 is handled. Cancelled scans and
        // other requests are ignored.
        if (requestCode == 13 && resultCode == RESULT_OK) {
            //二维码扫描结果回调
            if (data != null) {
                val content = data.getStringExtra("codedContent")
                if (content == null) return

                // Content without "NewFacilityCode" gets an error toast. With it, substring(15)
                // takes everything after the 15-character marker, assuming the marker starts the
                // text. Example: "NewFacilityCodeTablet" gives the name "Tablet".
                if (content.contains("NewFacilityCode")){
                    val facilityname = content.substring(15)

                    //方案：统一保存至专属包
                    AppHelps.fruitList.clear()
                    AppHelps.fruitList .addAll(fruitall)
                    // Only the scanned device name travels in the intent, under the key "name".
                    val intent =Intent(this, SendActivity::class.java).apply { putExtra("name", facilityname) }
                    startActivity(intent)
                }else Toast.makeText(applicationContext, "扫描二维码不正确，请重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //关闭页面时使用过渡动画
    override fun finish() {
        // Applies the slide animation to every close, including the back button on this page.
        super.finish()
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }
}
