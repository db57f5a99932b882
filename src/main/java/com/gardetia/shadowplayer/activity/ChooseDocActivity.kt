/*
 * Lets the user pick one PDF from shared storage and send it to the system print service. Once
 * storage access is granted, initView starts a background thread running getFilesByType, which
 * fills fruitfileslist from a MediaStore query and then posts showResult to the UI thread to build
 * a three-column grid with DocAdapter. The adapter reports ticks back through adjustCheckDoc,
 * which keeps fruitall and the completion button in step. The completion button then prints the
 * first entry of fruitall as colour landscape A4. fruitfileslist is filled on the worker thread
 * and handed to the adapter only inside showResult, after the scan has ended.
 */
package com.gardetia.shadowplayer.activity

import android.database.Cursor
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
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
import com.gardetia.shadowplayer.adap.DocAdapter
import com.gardetia.shadowplayer.fruit.FruitFilesList
import com.gardetia.shadowplayer.utils.MyPrintAdapter

import java.io.File
import java.math.BigDecimal
import java.util.Locale

class ChooseDocActivity : AppCompatActivity() {

    private val fruitfileslist = ArrayList<FruitFilesList>() //保存扫描到的PDF文件数据
    /**
     * Holds at most one entry, because a tick clears the list before adding, so the completion
     * count only ever reads 0 or 1.
     */
    private val fruitall = ArrayList<FruitFilesList>()   //保存已选文件的集合
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_doc)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        onClick()
        initView()

        DaStar.get().getDaBlsAd(
            this,
            "hight",
            90,
            "containerid",
            "FL_cdoc"
        )
    }

    private fun onClick(){
        findViewById<ImageView>(R.id.iv_choosedocback).setOnClickListener{
            finish()
        }

        //申请权限
        findViewById<CardView>(R.id.cv_docbutton).setOnClickListener{
            // Tapping outside cannot dismiss the dialog; only the positive button leads on to the
            // permission request, and the negative one just closes it.
            val alertDialog = AlertDialog.Builder(this)
                .setMessage("使用该功能需要获取存储权限，以便访问文件相册。\n是否授予应用存储权限?\n")
                .setCancelable(false)
                .setPositiveButton("确定") { _, _ -> getPermission() }
                .setNegativeButton("取消") { _, _ -> }
                .create()
            alertDialog.show()
        }

        findViewById<CardView>(R.id.cv_completedoc).setOnClickListener{
            // The non-empty check matters because doDocPrint reads fruitall[0]; the job name is WN
            // followed by the current time in milliseconds.
            if(fruitall.size != 0){
                //打印所选文件
                doDocPrint("WN${System.currentTimeMillis()}")
            }
        }
    }

    //获取权限并刷新界面
    private fun getPermission() {
        XXPermissions.with(this)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .request(object : OnPermissionCallback {
                // Only a full grant reruns initView, which checks access again and starts the
                // scan; a partial grant just shows a toast and leaves the screen as it was.
                override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                    if (!all) {
                        Toast.makeText(applicationContext, "请授予我们全部权限", Toast.LENGTH_SHORT).show()
                        return
                    }
                    initView()
                }

                override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                    // On a permanent denial the app's permission settings page is opened so the
                    // user can grant access by hand; an ordinary denial does nothing and the
                    // button stays available.
                    if (never) {
                        XXPermissions.startPermissionActivity(
                            applicationContext,
                            permissions
                        )
                    }
                }
            })
    }

    private fun initView(){
        val isgranted: Boolean
        //是否已授权
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            isgranted = XXPermissions.isGranted(applicationContext,Permission.MANAGE_EXTERNAL_STORAGE)
        }
        else{
            isgranted = XXPermissions.isGranted(applicationContext,Permission.WRITE_EXTERNAL_STORAGE)
        }
        if(isgranted){
            findViewById<TextView>(R.id.tv_docdesc).text = "正在扫描文件..."
            findViewById<CardView>(R.id.cv_docbutton).visibility = View.GONE
            // The MediaStore walk and the File checks run off the main thread; their results reach
            // the screen only through showResult.
            object : Thread(){  //开启线程扫描PDF文件
                override fun run() {
                    getFilesByType()
                }
            }.start()
        }
        else{
            // Without access, the list is hidden and the permission panel and request button are
            // shown again.
            findViewById<RecyclerView>(R.id.rv_choosedoc).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ly_docpermiss).visibility = View.VISIBLE
            findViewById<CardView>(R.id.cv_docbutton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_docdesc).text = "未授权存储权限，无法扫描文件"
        }
    }

    //供Adapter在勾选或取消文件时调用，更新已选集合及完成按钮
    fun adjustCheckDoc(title:String,size:String,path:String,type:Int,operation:Boolean){
        // A tick drops the previous selection, so only the newly ticked file stays chosen.
        if(operation){
            fruitall.clear()
            fruitall.add(FruitFilesList(title,size,path,type,operation))
        }
        else{
            //在集组中循环查找要移除的对比
            var pos = -1
            // The loop keeps the last match by path; a path that is not in fruitall leaves the
            // list unchanged.
            for(i in 0 until fruitall.size){
                if(path==fruitall[i].path)
                    pos = i
            }
            if(pos != -1)
                fruitall.removeAt(pos)
        }
        // A non-empty selection shows its count, for example 完成(1), with the active card colour;
        // an empty one resets the text and greys the card.
        if(fruitall.size!=0){
            findViewById<TextView>(R.id.tv_completedoc).text = "完成(${fruitall.size})"
            findViewById<CardView>(R.id.cv_completedoc).setCardBackgroundColor(Color.parseColor("#FF07C160"))
        }else{
            findViewById<TextView>(R.id.tv_completedoc).text = "完成"
            findViewById<CardView>(R.id.cv_completedoc).setCardBackgroundColor(Color.parseColor("#FF898989"))
        }
    }

    private fun doDocPrint(jobName:String){
        //获取打印服务
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        //构造打印属性
        val attr = PrintAttributes.Builder()
        //设置彩色打印
        attr.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        //设置打印格式为A4纸
        var ms = PrintAttributes.MediaSize.ISO_A4
        // asLandscape swaps A4's width and height, so the log line below prints false.
        ms = ms.asLandscape()
        Log.i("doc","--------is portrait:${ms.isPortrait}")
        attr.setMediaSize(ms)
        //设置打印的dpi（每寸的打印圆点数）
        attr.setResolution(PrintAttributes.Resolution("white", "whiteRadish", 300, 300))
        //开始打印
        printManager.print(
            jobName,
            MyPrintAdapter(
                this,
                fruitall[0].path
            ), attr.build())
    }

    /**
     * Posted from the scan thread's finally block, so it runs on the UI thread whether the scan
     * succeeded, failed or found nothing.
     */
    private val showResult = Runnable {   //在子线程使用UI
        if(fruitfileslist.size!=0){
            findViewById<RecyclerView>(R.id.rv_choosedoc).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ly_docpermiss).visibility = View.GONE

            val layoutManager = StaggeredGridLayoutManager(3,StaggeredGridLayoutManager.VERTICAL)
            findViewById<RecyclerView>(R.id.rv_choosedoc).layoutManager = layoutManager
            val adapter = DocAdapter(fruitfileslist,this)
            findViewById<RecyclerView>(R.id.rv_choosedoc).adapter = adapter
        }else{
            // When nothing matched, no adapter is set and only the description text changes.
            findViewById<TextView>(R.id.tv_docdesc).text = "暂未发现PDF文件"
        }
    }

    //将字节数转换为MB或KB，保留小数点两位
    private fun bytes2kb(bytes: Long): String {
        val filesize = BigDecimal(bytes)
        val megabyte = BigDecimal(1024 * 1024)
        val kilobyte = BigDecimal(1024)
        val returnValue: String
        //向上取整:BigDecimal.ROUND_UP
        val mb = filesize.divide(megabyte,2, BigDecimal.ROUND_UP).toFloat()
        if (mb > 1)
            returnValue = "" + mb + "MB"
        else{
            val kb = filesize.divide(kilobyte,2, BigDecimal.ROUND_UP).toFloat()
            returnValue =   "" + kb + "KB"
        }
        return returnValue
    }

    //通过cursor 遍历存储器获取PDF文件地址 存在则写入
    private fun getFilesByType() {
        // Declared outside the try block so that finally can close it.
        var cursor: Cursor? = null  //不要放到try中 否则无法调用
        try {
            val proj = arrayOf(MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,MediaStore.Files.FileColumns.SIZE)
            // Asks for every file row on external storage, newest first by DATE_ADDED, with no
            // selection; all filtering happens in the loop.
            cursor = contentResolver.query(
                MediaStore.Files.getContentUri("external"), proj, null, null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")
            val index = cursor?.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            val indexsize = cursor?.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
            // Clearing first keeps a rescan after a later grant from adding the same files twice.
            fruitfileslist.clear()  //清空
            while (cursor!!.moveToNext()) {
                // Rows with a null DATA path are skipped.
                val path = cursor.getString(index!!) ?: continue
                // A row is kept only if its path exists as a file rather than a directory, ends in
                // .pdf in any letter case, and contains storage/emulated/0; each entry is added
                // with type 3, unchecked.
                if (!File(path).isDirectory && File(path).exists()) {
                    val size = bytes2kb(cursor.getLong(indexsize!!))
                    val title = File(path).name //得到对应name
                    if(path.lowercase(Locale.getDefault()).endsWith(".pdf")){
                        if(path.contains("storage/emulated/0")){
                            fruitfileslist.add(FruitFilesList(title,size,path, type = 3,false))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception ends the scan early; entries already added stay in the list and are
            // still shown.
            e.printStackTrace()
        } finally {
            //操作UI
            runOnUiThread(showResult)
            cursor?.close()
        }
    }

    //右进右出
    override fun finish() {
        super.finish()
        // Applies the right-side slide animation on every finish, including the one from the back
        // arrow's click.
        overridePendingTransition(R.anim.right_in,R.anim.right_out)
    }
}
