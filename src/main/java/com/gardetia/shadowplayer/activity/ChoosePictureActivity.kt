/*
 * Lets the user pick images from shared storage and then either sends the first chosen one to
 * DlnaActivity or prints it, depending on the "type" extra. onCreate reads the "radio" and "type"
 * extras, wires the click handlers and calls initView. initView checks storage permission and, if
 * it is held, runs getPhoto on a new thread. getPhoto fills fruitpicture from MediaStore and then,
 * on the UI thread, hands that list and this activity to PictureAdapter. adjustCheckPicture keeps
 * fruitall, the current selection, in step with the Done button, and getPermission re-runs
 * initView once every requested permission is granted.
 */
package com.gardetia.shadowplayer.activity

import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.print.PrintHelper
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.hhw.da.core.DaStar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.adap.PictureAdapter
import com.gardetia.shadowplayer.fruit.FruitPictureList
import kotlinx.android.synthetic.main.activity_choose_picture.*

class ChoosePictureActivity : AppCompatActivity() {

    // Every image found by the last getPhoto scan, newest modified first; the same list object is
    // given to PictureAdapter.
    private val fruitpicture=ArrayList<FruitPictureList>()

    // The current selection; only its first entry is used when Done is pressed.
    private val fruitall=ArrayList<FruitPictureList>()

    // When true, which is the default, adding a picture first clears the selection, so at most one
    // is held.
    var radio=true

    // 1 sends the picked path to DlnaActivity and 2 prints it; any other value makes Done do
    // nothing.
    var type=1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_picture)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        radio=intent.getBooleanExtra("radio",true)
        type=intent.getIntExtra("type",1)

        onClick()
        initView()

        DaStar.get().getDaBlsAd(this, "hight", 90, "containerid", "FL_pic")
    }

    private fun onClick(){
        iv_choosepictureback.setOnClickListener {
            finish()
        }

        // The dialog only explains the request; getPermission runs only from the positive button.
        cv_picturesbutton.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("使用该功能需要获取存储权限，以便访问文件相册。\n是否授予应用存储权限?\n")
                .setCancelable(false)
                .setPositiveButton("确定") { _, _ -> getPermission() }
                .setNegativeButton("取消") { _, _ -> }
                .create()
                .show()
        }

        cv_completepicture.setOnClickListener {
            // With an empty selection the press is ignored.
            if (fruitall.size!=0){
                when(type){
                    1->{
                        val intent=Intent(this,DlnaActivity::class.java)
                        intent.putExtra("path",fruitall[0].path)
                        // DlnaActivity always receives type 3 from here, whatever this screen's
                        // own type is.
                        intent.putExtra("type",3)
                        startActivity(intent)
                    }
                    2->{
                        // Printing errors are caught so the user gets a toast instead of a crash.
                        try {
                            doPhotoPrint(fruitall[0].path)
                        }catch (e:Exception){
                            e.printStackTrace()
                            Toast.makeText(applicationContext,"当前设备可能不支持",Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

    }

    private fun getPermission(){
        XXPermissions.with(this)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, all: Boolean) {
                    // A partial grant is treated as a refusal, so initView is not run again.
                    if (!all) {
                        Toast.makeText(applicationContext,"请授予我们全部权限", Toast.LENGTH_SHORT).show()
                        return
                    }
                    initView()
                }

                override fun onDenied(permissions: List<String>, never: Boolean) {
                    // When never is true, prompting again is blocked, so the permission settings
                    // page is opened instead.
                    if (never) {
                        XXPermissions.startPermissionActivity(applicationContext,permissions)
                    }
                }
            })
    }

    private fun initView(){
        // On Android 11 (R) and later all-files access is checked; on earlier versions the write
        // permission is checked.
        if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE) else XXPermissions.isGranted(applicationContext, Permission.WRITE_EXTERNAL_STORAGE)){
            tv_picturesdesc.text="正在加载图片..."
            cv_picturesbutton.visibility=View.GONE
            //启动子线程
            object :Thread(){
                override fun run() {
                    getPhoto()
                }
            }.start()
        }else{
            rv_choosepicture.visibility=View.GONE
            ly_picturespermiss.visibility=View.VISIBLE
            cv_picturesbutton.visibility=View.VISIBLE
            tv_picturesdesc.text="未授权存储权限，无法加载图片"
        }
    }

    /**
     * 打印图片
     */
    fun doPhotoPrint(path:String) {
        // The decoded bitmap is fitted to a landscape page in monochrome; the job name gets a
        // suffix from 0 to 99, for example 0.537 from Math.random() gives print_picture_53.
        val photoPrinter = PrintHelper(this)
        photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT
        photoPrinter.colorMode = PrintHelper.COLOR_MODE_MONOCHROME
        photoPrinter.orientation =
            PrintHelper.ORIENTATION_LANDSCAPE
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
        photoPrinter.printBitmap("print_picture_${(Math.random()*100).toInt()}",bitmap)
    }

    // Adds an entry when operation is true and removes it by path otherwise, then refreshes the
    // Done label and colour.
    fun adjustCheckPicture(title:String,path: String,type:Int,operation:Boolean){
        if (operation){ //添加
            if (radio){
                fruitall.clear()
            }
            fruitall.add(FruitPictureList(title,path,type,operation))
        }else{ //去除
            var index=-1
            // index ends at the last entry whose path matches; a path that is not in the list
            // leaves it at -1, so nothing is removed.
            fruitall.forEachIndexed { i, it ->
                if (path==it.path){
                    index=i
                }
            }
            if (index!=-1){
                fruitall.removeAt(index)
            }
        }
        // For example, with radio false and two pictures added, the label reads 完成(2) on the green
        // card; removing both restores the grey card.
        if (fruitall.size!=0){
            tv_completepicture.text="完成(${fruitall.size})"
            cv_completepicture.setCardBackgroundColor(Color.parseColor("#FF07C160"))
        }else{
            tv_completepicture.text="完成"
            cv_completepicture.setCardBackgroundColor(Color.parseColor("#FF898989"))
        }
    }


    private fun getPhoto(){
        val imagesUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val mContentResolver = applicationContext.contentResolver
        // Only rows with the three listed MIME strings are requested, sorted newest modified
        // first.
        val cursor: Cursor? = mContentResolver.query(
            imagesUri,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,MediaStore.Images.Media.SIZE,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.TITLE),
            "mime_type in(?, ?, ?)",
            arrayOf("image/jpeg", "image/png", "image/jpg"),
            "date_modified desc")
        val pathColumnIndex=cursor?.getColumnIndex(MediaStore.Images.Media.DATA)
        val titleColumnIndex=cursor?.getColumnIndex(MediaStore.Images.Media.TITLE)

        fruitpicture.clear()
        if (cursor!!.moveToFirst()) {
            do {
                val path: String = cursor.getString(pathColumnIndex!!)
                val name: String = cursor.getString(titleColumnIndex!!) ?: ""
                // Only paths on the primary emulated storage are kept, and each one starts
                // unselected with type 0.
                if (path.contains("storage/emulated/0")) {
                    val filePictureList=FruitPictureList(name,path,0,false)
                    fruitpicture.add(filePictureList)
                }
            } while (cursor.moveToNext())
        }
        // Views may only be changed on the UI thread; an empty result leaves the permission layout
        // visible with a no-images message.
        this.runOnUiThread {
            if (fruitpicture.size!=0){
                ly_picturespermiss.visibility=View.GONE
                rv_choosepicture.visibility=View.VISIBLE
                val layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
                rv_choosepicture.layoutManager=layoutManager
                val adapter=PictureAdapter(fruitpicture,this)
                rv_choosepicture.adapter=adapter
            }else{
                tv_picturesdesc.text="暂未发现图片"
            }
        }
        // The posted block does not read the cursor, so it can be closed right after posting.
        cursor.close()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }
}
