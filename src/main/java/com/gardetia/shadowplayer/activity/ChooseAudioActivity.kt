/*
 * Lets the user pick one local audio or video file from the media store and opens DlnaActivity
 * with its path. The "type" intent extra picks the mode: 1 scans MediaStore audio, any other value
 * scans video, and the same value is passed on to DlnaActivity. Without storage permission a
 * placeholder with a request button is shown; once permission is granted, initView scans on a
 * background thread, fills fruitaudio and installs an Audio1Adapter on the UI thread. The chosen
 * path lives in fruitall, which adjustSendfiles keeps in sync with the finish button's label and
 * colour.
 */
package com.gardetia.shadowplayer.activity

import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.hhw.da.core.DaStar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.adap.Audio1Adapter
import com.gardetia.shadowplayer.fruit.FruitAudioList
import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Formatter
import java.util.Locale

class ChooseAudioActivity : AppCompatActivity() {

    /**
     * Rows found by the latest scan; each scan clears and refills it, and the same list object is
     * handed to Audio1Adapter.
     */
    private var fruitaudio = ArrayList<FruitAudioList>()
    /**
     * Selected file paths; because adjustSendfiles clears before adding, it holds at most one
     * entry.
     */
    private var fruitall = ArrayList<String>()
    /**
     * 1 means audio mode; any other value means video mode and tags items with 2 instead of 1.
     */
    private var type = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_audio) //设置视图
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR //设置状态栏黑色字体
        // Read before initView, which uses it to choose between the audio and video scans;
        // defaults to 1 when the extra is absent.
        type = intent.getIntExtra("type",1)
        onClick()
        initView()
        DaStar.get().getDaBlsAd(
            this,
            "hight", 90, "containerid", "FL_cado"
        )
    }


    private fun onClick() {
        findViewById<ImageView>(R.id.iv_chooseaudioback1).setOnClickListener {
            finish()
        }
        findViewById<CardView>(R.id.cv_audiosbutton1).setOnClickListener {
            showPermissionDialog()
        }
        // Does nothing until a file is selected; only the first path is sent, together with the
        // mode.
        findViewById<CardView>(R.id.cv_completeaudio1).setOnClickListener {
            if(fruitall.size!=0){
                val intent = Intent(this, DlnaActivity::class.java)
                intent.putExtra("path",fruitall[0])
                intent.putExtra("type",type)
                startActivity(intent)
            }
        }
    }

    private fun showPermissionDialog(){
        AlertDialog.Builder(this)
            .setMessage("使用该功能需要获取存储权限，以便访问文件相册。\n是否授予应用存储权限?\n").setCancelable(false)
            .setPositiveButton("确定") { _, _ ->
                getPermission()
            }
            .setNegativeButton(
                "取消"
            ) { _, _ ->
            }.create().show()
    }

    private fun getPermission() {
        XXPermissions.with(this)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {

                    // A partial grant stops here with a toast and leaves the placeholder visible.
                    if (!all) {
                        Toast.makeText(applicationContext, "请授予我们全部权限", Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        // Runs the scan again; initView rechecks the permission before loading.
                        initView()
                    }
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    // When the system will no longer show the prompt, the permission settings page
                    // is opened instead.
                    if (never) {
                        XXPermissions.startPermissionActivity(applicationContext, permissions)
                    }
                }
            })
    }

    private fun initView() {
        // Shows the loading text and hides the request button, then sets the title and starts the
        // scan from a worker thread; getLocalAudio and getLocalVideo start their own thread in
        // turn.
        if (checkPermissionAllGranted()) {
            findViewById<TextView>(R.id.tv_audiosdesc1).text = "正在加载..."
            findViewById<CardView>(R.id.cv_audiosbutton1).visibility = View.GONE
            object : Thread(){
                override fun run() {
                    if(type==1){
                        runOnUiThread {
                            findViewById<TextView>(R.id.tv_chooseaudiotitles).text = "选择音频"
                        }
                        getLocalAudio()
                    }else{
                        runOnUiThread {
                            findViewById<TextView>(R.id.tv_chooseaudiotitles).text = "选择视频"
                        }
                        getLocalVideo()
                    }
                }
            }.start()
        } else {
            findViewById<RecyclerView>(R.id.rv_chooseaudio1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ly_audiospermiss1).visibility = View.VISIBLE
            findViewById<CardView>(R.id.cv_audiosbutton1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_audiosdesc1).text = "未授权存储权限，无法加载"
        }
    }


    /* 核验权限 */
    private fun checkPermissionAllGranted(): Boolean {
        // Devices on API 30 and above are checked for MANAGE_EXTERNAL_STORAGE; older devices are
        // checked for WRITE_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //android 11
            XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE)
        } else {
            XXPermissions.isGranted(applicationContext, Permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Public, so callers outside this class can change the selection; true replaces any previous
     * choice with path, and false removes it if present.
     */
    fun adjustSendfiles(path: String, operation: Boolean) {
        if (operation) {
            fruitall.clear()
            fruitall.add(path)
        } else {
            var pos = -1
            // The loop does not stop early, so pos ends at the last matching index.
            for (i in fruitall.indices) {
                if (path == fruitall[i]) {
                    pos = i
                }
            }
            if (pos != -1) {
                fruitall.removeAt(pos)
            }
        }

        // Example: with one path selected the label reads "完成(1)" on a green card; after it is
        // removed it goes back to "完成" on a grey card.
        if (fruitall.size != 0) {
            findViewById<TextView>(R.id.tv_completeaudio1).text = "完成(${fruitall.size})"
            findViewById<CardView>(R.id.cv_completeaudio1).setCardBackgroundColor(Color.parseColor("#FF07C160"))
        } else {
            findViewById<TextView>(R.id.tv_completeaudio1).text = "完成"
            findViewById<CardView>(R.id.cv_completeaudio1).setCardBackgroundColor(Color.parseColor("#FF898989"))
        }
    }

    private fun getLocalAudio() {
        object : Thread() {
            override fun run() {
                val uri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                val contentResolver: ContentResolver = this@ChooseAudioActivity.contentResolver
                // Newest titles come first because the audio rows are sorted by title_key
                // descending; a null cursor ends the thread with no UI change, so the loading text
                // stays.
                val cursor: Cursor = contentResolver.query(
                    uri,
                    null, null, null,
                    "title_key DESC"
                )
                    ?: return
                fruitaudio.clear()
                while (cursor.moveToNext()) {
                    //歌曲id
                    val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))

                    //歌曲的文件路径
                    val data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))

                    //歌曲的大小
                    val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))

                    // 获取文件名
                    val displayName = cursor.getString(
                        cursor.getColumnIndex(
                            MediaStore.Audio.Media.DISPLAY_NAME
                        )
                    )

                    // 获取标题
                    val title = cursor.getString(
                        cursor.getColumnIndex(
                            MediaStore.Audio.Media.TITLE
                        )
                    )

                    // 获取添加时间
                    val added = cursor.getLong(
                        cursor.getColumnIndex(
                            MediaStore.Audio.Media.DATE_ADDED
                        )
                    ) * 1000L
                    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val addedTime = format.format(added)

                    // 文件后缀名
                    val extension =
                        data.substring(data.lastIndexOf(".") + 1)

                    //获取歌曲总时长
                    val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)).toInt()
                    val timeFormat = stringForTime(duration)

                    // Items shorter than one second are skipped, as are paths that do not exist on
                    // disk or lie outside storage/emulated/0.
                    if (duration >= 1000) {
                        val file = File(data)
                        if (file.exists() && !TextUtils.isEmpty(data)
                            && data.contains("storage/emulated/0")
                        ) {
                            fruitaudio.add(
                                FruitAudioList(
                                    id,
                                    data,
                                    bytes2kb(size),
                                    displayName,
                                    title,
                                    addedTime,
                                    extension,
                                    timeFormat,
                                    1,
                                    false
                                )
                            )
                        }
                    }
                }

                // The views and adapter must be touched on the UI thread; the posted block reads
                // only fruitaudio, so closing the cursor afterwards does not affect it.
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.ly_audiospermiss1).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rv_chooseaudio1).visibility = View.VISIBLE
                    val layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL) //3代表的一行三个条目
                    findViewById<RecyclerView>(R.id.rv_chooseaudio1).layoutManager = layoutManager
                    val adapter = Audio1Adapter(fruitaudio, this@ChooseAudioActivity)
                    findViewById<RecyclerView>(R.id.rv_chooseaudio1).adapter = adapter
                }

                cursor.close()
            }
        }.start()
    }

    private fun getLocalVideo() {
        object : Thread() {
            override fun run() {
                val uri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val contentResolver: ContentResolver = this@ChooseAudioActivity.contentResolver
                // Video rows are sorted newest-added first, unlike the title order used for audio.
                val cursor: Cursor = contentResolver.query(
                    uri,
                    null, null, null,
                    "date_added DESC"
                )
                    ?: return
                fruitaudio.clear()
                while (cursor.moveToNext()) {
                    //视频id
                    val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))

                    //视频的文件路径
                    val data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))

                    //视频的大小
                    val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))

                    // 获取文件名
                    val displayName = cursor.getString(
                        cursor.getColumnIndex(
                            MediaStore.Video.Media.DISPLAY_NAME
                        )
                    )

                    // 获取标题
                    val title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE))

                    // 获取添加时间
                    val added = cursor.getLong(
                        cursor.getColumnIndex(
                            MediaStore.Video.Media.DATE_ADDED
                        )
                    ) * 1000L
                    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val addedTime = format.format(added)

                    // 文件后缀名
                    val extension =
                        data.substring(data.lastIndexOf(".") + 1)

                    //获取视频总时长
                    val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)).toInt()
                    val timeFormat = stringForTime(duration)

                    if (duration >= 1000) {
                        val file = File(data)
                        if (file.exists() && !TextUtils.isEmpty(data)
                            && data.contains("storage/emulated/0")
                        ) {
                            fruitaudio.add(
                                FruitAudioList(
                                    id,
                                    data,
                                    bytes2kb(size),
                                    displayName,
                                    title,
                                    addedTime,
                                    extension,
                                    timeFormat,
                                    2,
                                    false
                                )
                            )
                        }
                    }
                }

                // Unlike the audio path, the adapter is built on the worker thread and only
                // attached inside the UI block.
                val adapter = Audio1Adapter(fruitaudio, this@ChooseAudioActivity)
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.ly_audiospermiss1).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rv_chooseaudio1).visibility = View.VISIBLE
                    val layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL) //3代表的一行三个条目

                    findViewById<RecyclerView>(R.id.rv_chooseaudio1).layoutManager = layoutManager
                    findViewById<RecyclerView>(R.id.rv_chooseaudio1).adapter = adapter
                }

                cursor.close()
            }
        }.start()
    }


    /**
     * 格式化文件大小
     */
    private fun bytes2kb(bytes: Long): String {
        // Example: 1,572,864 bytes is 1.5 MB, giving "1.5MB"; 512,000 bytes rounds up to 0.49 MB,
        // which is not above 1, so it becomes "500.0KB".
        val filesize = BigDecimal(bytes)
        val megabyte = BigDecimal(1024 * 1024)
        val returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
            .toFloat()
        // Exactly 1,048,576 bytes gives 1.0, which is not above 1, so it is reported as
        // "1024.0KB".
        if (returnValue > 1) return returnValue.toString() + "MB"
        val kilobyte = BigDecimal(1024)
        val returnValue1 =
            filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP).toFloat()
        return "${returnValue1}KB"
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, so hours 1, minutes 2 and seconds 5, printed as
     * "1:02:05"; 65,000 ms has no hours and prints "01:05".
     */
    private fun stringForTime(timeMs: Int): String {
        val mFormatBuilder = StringBuilder()
        val mFormatter = Formatter(mFormatBuilder, Locale.getDefault())
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        // Formatter appends to its builder, so the builder is emptied before the single format
        // call that produces the result.
        mFormatBuilder.setLength(0)
        return if (hours > 0) {
            mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            mFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    override fun finish() {
        super.finish()
        // The right_in/right_out transition also plays when the back icon calls finish().
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }


}
