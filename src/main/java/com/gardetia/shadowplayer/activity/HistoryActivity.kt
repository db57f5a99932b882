/*
 * Lists the files received into subfolders of UniversalReceive on external storage. Each time the
 * activity starts it checks the write-storage permission, scans the folders on a worker thread and
 * builds FruitShareList entries typed by folder name. It then returns to the UI thread to show
 * either the RecyclerView with ShareFilesAdap or a placeholder image. The back icon calls finish,
 * which adds a slide-out animation.
 */
package com.gardetia.shadowplayer.activity

import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.hhw.da.core.DaStar
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.adap.ShareFilesAdap
import com.gardetia.shadowplayer.fruit.FruitShareList
import java.io.File

class HistoryActivity : AppCompatActivity() {
    /**
     * filepath is sdDir followed by UniversalReceive/, fixed once when the activity object is
     * constructed.
     */
    private val sdDir: File = Environment.getExternalStorageDirectory()
    private val filepath = "$sdDir/UniversalReceive/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // onClick must run after setContentView, because findViewById returns nothing until the
        // layout is inflated.
        onClick()
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        // Install a fresh VM policy so file URIs can be handed to other apps
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        DaStar.get().getDaBlsAd(this, "hight", 90, "containerid", "FL_his")
    }

    /**
     * Runs on every return to the foreground, so the list and its adapter are rebuilt each time
     * rather than only once in onCreate.
     */
    override fun onStart() {
        super.onStart()
        val isgranted = XXPermissions.isGranted(
                applicationContext,
                Permission.WRITE_EXTERNAL_STORAGE
        )
        if (isgranted) {
            val file = File(filepath)
            if (file.exists()) {
                // The disk scan runs off the main thread; the views are touched only inside
                // runOnUiThread, since Android views must be changed on the main thread.
                object : Thread() {
                    override fun run() {
                        // listFiles returns null on an I/O error or a non-directory, and the elvis
                        // fallback turns that into an empty loop.
                        val folders: Array<File> = File(filepath).listFiles() ?: emptyArray()
                        val list = ArrayList<FruitShareList>()
                        for (i in 0 until folders.size) {
                            // Only one level is read: loose files directly under filepath are
                            // skipped, while anything inside a type folder, including a nested
                            // directory, becomes an entry.
                            if (folders[i].isDirectory) {
                                val files = folders[i].listFiles() ?: emptyArray()
                                for (f: File in files) {
                                    // File type is taken from the name of the folder it was received into
                                    val type = when (folders[i].name) {
                                        "Pictures" -> 0
                                        "Audios" -> 1
                                        "Videos" -> 2
                                        "Documents" -> 3
                                        "Packages" -> 4
                                        "Apks" -> 5
                                        else -> {
                                            // Unrecognised folder names share type 0 with
                                            // Pictures, so files in a folder named Misc would be
                                            // typed 0.
                                            0
                                        }
                                    }
                                    list.add(
                                            FruitShareList(
                                                    f.path,
                                                    type,
                                                    f.name
                                            )
                                    )
                                }
                            }
                        }
                        runOnUiThread {
                            // An existing but empty tree still shows the placeholder, the same as
                            // a missing folder.
                            if (list.size > 0) {
                                findViewById<ImageView>(R.id.iv_receivefiles).visibility = View.GONE
                                findViewById<RecyclerView>(R.id.rv_receivefiles).visibility = View.VISIBLE
                                // One span in vertical orientation gives a plain single-column
                                // list.
                                val sglm = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
                                findViewById<RecyclerView>(R.id.rv_receivefiles).layoutManager = sglm
                                val adap = ShareFilesAdap(list, this@HistoryActivity)
                                findViewById<RecyclerView>(R.id.rv_receivefiles).adapter = adap
                            } else {
                                findViewById<ImageView>(R.id.iv_receivefiles).visibility = View.VISIBLE
                                findViewById<RecyclerView>(R.id.rv_receivefiles).visibility = View.GONE
                            }
                        }
                    }
                }.start()
            } else {
                // Reached when the receive folder does not exist yet.
                findViewById<ImageView>(R.id.iv_receivefiles).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rv_receivefiles).visibility = View.GONE
            }
        } else {
            // Without the storage permission nothing is read, and the placeholder is shown.
            findViewById<ImageView>(R.id.iv_receivefiles).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_receivefiles).visibility = View.GONE
        }
    }

    private fun onClick() {
        findViewById<ImageView>(R.id.iv_historyback).setOnClickListener {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Calling this after super.finish applies the right_in/right_out transition to every
        // finish, not just the back icon.
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }
}
