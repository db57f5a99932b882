/*
 * Runs the app's main screen: two tab fragments share one container, and three action cards open
 * choice dialogs for casting, printing and file transfer. onCreate adds both fragments once.
 * setmainonclick then hides both, shows the chosen one and restyles the tab bar. Receiving files
 * runs through a chain: Wi-Fi and hotspot checks, then getPermissions, then either the explanation
 * dialog that leads to startReceive's request, or a GPS check before ReceiveActivity opens. Back
 * is intercepted to show an exit dialog instead of closing the screen directly.
 */
package com.gardetia.shadowplayer.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.hhw.da.core.DaStar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.umeng.analytics.MobclickAgent
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.fragment.HomeFragment
import com.gardetia.shadowplayer.fragment.MeFragment
import com.gardetia.shadowplayer.privacyview.AppUtil
import com.gardetia.shadowplayer.privacyview.ExitDialog
import com.gardetia.shadowplayer.utils.AppHelps
import com.gardetia.shadowplayer.utils.GeneralUtils

class MainActivity : AppCompatActivity() {
    /**
     * Both tab fragments are created once with the activity and reused on every tab switch. They
     * are never recreated, so hide/show keeps each fragment's state.
     */
    private val fmhome: HomeFragment = HomeFragment()
    private val fmme: MeFragment = MeFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        //状态栏使用深色图标
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        //使用空的VmPolicy，允许传递file://路径
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        // initFragment must queue the adds before setmainonclick(0). That transaction hides and
        // shows these same instances, and it is committed after the add transaction.
        initFragment()
        setmainonclick(0)
        // The runnable runs on the main thread once the view is attached. Until then, the tab and
        // action cards have no listeners and taps do nothing.
        findViewById<FrameLayout>(R.id.fl_thismian).post {
            onClick()
            findViewById<TextView>(R.id.tv_versionname).text = versionName(applicationContext)
        }
        AppUtil.getTodayAd(this)
    }

    private fun onClick() {
        // Tab index 0 is home and 1 is me. setmainonclick handles only these two values.
        findViewById<CardView>(R.id.cv_homepage).setOnClickListener {
            setmainonclick(0)
        }
        findViewById<CardView>(R.id.cv_me).setOnClickListener {
            setmainonclick(1)
        }

        //展示投屏设备
        findViewById<CardView>(R.id.cv_connectscreen).setOnClickListener {
            showScreenDialog()
        }
        //打印设备
        findViewById<CardView>(R.id.cv_connectprinter).setOnClickListener {
            showPrintDialog()
        }
        //互传设备
        findViewById<CardView>(R.id.cv_connectphone).setOnClickListener {
            showFilesDialog()
        }
    }
    //投屏Dialog
    private fun showScreenDialog() {
        // This dialog, the print dialog, the file dialog and the permission dialog are all built
        // the same way: centered, full width and wrap-content height. The window is null-checked,
        // so a missing window only skips the sizing.
        val dialog = Dialog(this,R.style.DialogTheme)
        dialog.setContentView(View.inflate(this, R.layout.dialog_connectscreen,null))
        val window: Window? = dialog.window
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        //投屏图片
        dialog.findViewById<CardView>(R.id.cv_screenpicture).setOnClickListener {
            val intent  = Intent(this@MainActivity, ChoosePictureActivity::class.java)
            // Both picture launches pass radio=true. They differ only in type: 1 here for casting,
            // 2 in the print dialog.
            intent.putExtra("radio",true)
            intent.putExtra("type",1)
            startActivity(intent)
            dialog.dismiss()
        }
        //投屏音频
        dialog.findViewById<CardView>(R.id.cv_screenaudio).setOnClickListener {
            // Audio and video both open ChooseAudioActivity. Only the type extra tells them apart:
            // 1 for audio, 2 for video.
            val intent = Intent(this@MainActivity, ChooseAudioActivity::class.java)
            intent.putExtra("type",1)
            startActivity(intent)
            dialog.dismiss()
        }
        //投屏视频
        dialog.findViewById<CardView>(R.id.cv_screenvideo).setOnClickListener {
            val intent = Intent(this@MainActivity, ChooseAudioActivity::class.java)
            intent.putExtra("type",2)
            startActivity(intent)
            dialog.dismiss()
        }
    }
    //打印设备Dialog
    private fun showPrintDialog() {
        val dialog = Dialog(this,R.style.DialogTheme)
        dialog.setContentView(View.inflate(this, R.layout.dialog_printer,null))
        val window: Window? = dialog.window
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        //打印图片
        dialog.findViewById<CardView>(R.id.cv_printerpicture).setOnClickListener {
            val intent  = Intent(this@MainActivity, ChoosePictureActivity::class.java)
            intent.putExtra("radio",true)
            intent.putExtra("type",2)
            startActivity(intent)
            dialog.dismiss()
        }
        //打印文本
        dialog.findViewById<CardView>(R.id.cv_printerdoc).setOnClickListener {
            startActivity(Intent(this@MainActivity, ChooseDocActivity::class.java))
            dialog.dismiss()
        }
    }

    //互传文件Dialog
    private fun showFilesDialog() {
        val dialog = Dialog(this,R.style.DialogTheme)
        dialog.setContentView(View.inflate(this, R.layout.dialog_connectfiles,null))
        val window: Window? = dialog.window
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        dialog.findViewById<CardView>(R.id.cv_receivefiles).setOnClickListener {
            // The shared AppHelps.fruitAll list is cleared on every tap on receive, even when a
            // Wi-Fi or hotspot check stops the flow.
            AppHelps.fruitAll.clear()
            //打开接收文件界面，先判断wifi 热点是否打开
            if (GeneralUtils.getWlanStatus(applicationContext)) {
                //wifi已打开，判断热点是否打开，热点开启时不能进行传输
                Log.e("xwh180",if (GeneralUtils.isWifiApOpen(applicationContext)) "热点开启" else "热点关闭")
                if (GeneralUtils.isWifiApOpen(applicationContext)) {
                    Toast.makeText(applicationContext, "关闭热点后才能进行传输", Toast.LENGTH_SHORT).show()
                } else {
                    //wifi已打开且热点未开启，请求权限
                    getPermissions()
                }
            } else {
                //wifi 未打开去打开
                try {
                    // If Wi-Fi was off, this branch only tries to switch it on and does not
                    // continue to the permission check. The user has to tap receive again after
                    // Wi-Fi is up. An exception here is turned into a prompt to enable Wi-Fi
                    // manually.
                    GeneralUtils.setWlanStatus(applicationContext, true)
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "请先打开WiFi", Toast.LENGTH_SHORT).show()
                }
            }
            // The dialog closes on every outcome, including the hotspot-on toast and the Wi-Fi
            // failure toast.
            dialog.dismiss()
        }
        //发送文件
        dialog.findViewById<CardView>(R.id.cv_sendfiles).setOnClickListener {
            startActivity(Intent(this@MainActivity, ChooseAllActivity::class.java))
            dialog.dismiss()
        }
        //接收历史
        dialog.findViewById<CardView>(R.id.cv_receivehistory).setOnClickListener {
            startActivity(Intent(this@MainActivity,HistoryActivity::class.java))
            dialog.dismiss()
        }
    }


    /**
     * 请求接收时需要的的权限
     */
    private fun getPermissions() {
        Log.d("Permissions", "abc:${XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE)}")
        // Storage is checked before location. If either one is missing, the same explanation
        // dialog appears, and its confirm button requests both permissions together through
        // startReceive.
        if (!XXPermissions.isGranted(applicationContext, Permission.MANAGE_EXTERNAL_STORAGE)) {
            showReceivePermissionsDialog()
        } else if (!XXPermissions.isGranted(applicationContext, Permission.ACCESS_FINE_LOCATION)) {
            showReceivePermissionsDialog()
        } else {
            //相关权限已开启，再判断GPS是否开启
            if (getGpsStatus()) {
                // This GPS branch matches the one in startReceive's onGranted. The receive screen
                // opens only when storage permission, location permission and the GPS provider are
                // all available.
                startActivity(Intent(this@MainActivity, ReceiveActivity::class.java))
            } else {
                //手机GPS 未打开
                goToOpenGps()
                Toast.makeText(applicationContext, "请打开GPS服务", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startReceive() {
        // This is reached only from the explanation dialog's confirm button, so the user sees why
        // the permissions are needed before the system prompt appears.
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .permission(Permission.ACCESS_FINE_LOCATION)
                .request(object: OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        // all is false when only some of the requested permissions were granted.
                        // The flow then stops with a toast and does not check GPS.
                        if (!all) {
                            Toast.makeText(
                                    applicationContext,
                                    "请授予我们全部权限",
                                    Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        if (getGpsStatus()) {
                            val intent =
                                    Intent(this@MainActivity, ReceiveActivity::class.java)
                            startActivity(intent)
                        } else {
                            Toast.makeText(
                                    applicationContext, "请打开定位服务",
                                    Toast.LENGTH_SHORT
                            ).show()
                            goToOpenGps()
                        }
                    }
                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        // A denial that is not permanent does nothing more. The user can tap
                        // receive again to repeat the dialog and request.
                        if (never) {
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(applicationContext, permissions)
                        }
                    }
                })
    }
    //请求接收权限弹窗
    private fun showReceivePermissionsDialog() {
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(View.inflate(this, R.layout.dialog_permissions, null))
        val window: Window? = dialog.window
        window?.setGravity(Gravity.CENTER)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
        dialog.findViewById<TextView>(R.id.tv_permisstitle).text = "申请权限"
        dialog.findViewById<TextView>(R.id.tv_permissdesc).text = "接收文件需要定位发现身边的接收设备，以及存储权限保存接收到的文件"
        // Dismissing here just closes the dialog. No permission is requested, and the receive flow
        // ends.
        dialog.findViewById<CardView>(R.id.cv_permissdismiss).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<CardView>(R.id.cv_permissconfirm).setOnClickListener {
            startReceive()
            dialog.dismiss()
        }
    }
    /**
     * 判断GPS是否开启
     * @return true 表示开启
     */
    private fun getGpsStatus(): Boolean {
        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked. Network-based location being on still counts as off
        // here.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


    /**
     * 手机打开GPS的界面
     */
    private fun goToOpenGps() {
        // This opens the system location settings screen. The result is not awaited, so the user
        // must start receiving again after enabling GPS.
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * 获取app版本号
     */
    private fun  versionName( context : Context):String {
        val manager = context.packageManager
        // Starts empty, so the version label shows an empty string if the package lookup throws.
        var name =""
        try {
            val p = manager.getPackageInfo(context.packageName, 0)
            name = p.versionName
        } catch ( e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return  name
    }

    private fun initFragment() {
        //开启事务
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // After a recreation, the fragment manager already holds restored fragments. Removing them
        // first stops duplicates from stacking in main_fl on top of the fresh fmhome and fmme.
        val fragmentList: List<Fragment> = supportFragmentManager.fragments
        if (fragmentList.isNotEmpty()) {
            // 如果之前有添加过的Fragment,先清理
            for (fragment in fragmentList) {
                // Each restored fragment is removed in its own transaction.
                // commitAllowingStateLoss does not throw if the activity state is already saved.
                supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }
        //添加
        fragmentTransaction.add(R.id.main_fl, fmhome)
        // Both fragments are added to the same container and stay added. From here on, visibility
        // is switched only by hide and show in setmainonclick.
        fragmentTransaction.add(R.id.main_fl, fmme)

        fragmentTransaction.commit()
    }
    //隐藏所有的Fragment
    private fun hideFragment(fragment: FragmentTransaction) {
        // Hiding both first means a transaction shows at most one fragment. A tab value other than
        // 0 or 1 leaves both hidden.
        fragment.hide(fmhome)
        fragment.hide(fmme)
    }
    private fun defBut() {
        //默认
        findViewById<ImageView>(R.id.iv_homepage).setImageResource(R.drawable.home_p)
        // #898989 is the unselected tab color. setmainonclick overrides it with #2c2c2c for the
        // chosen tab after defBut resets both tabs.
        findViewById<TextView>(R.id.tv_homepage).setTextColor(Color.parseColor("#898989"))
        //默认
        findViewById<ImageView>(R.id.iv_me).setImageResource(R.drawable.me_p)
        findViewById<TextView>(R.id.tv_me).setTextColor(Color.parseColor("#898989"))
    }
    private fun setmainonclick(tab: Int) {
        val ft = supportFragmentManager.beginTransaction()
        hideFragment(ft)
        when (tab) {
            0 -> {
                //默认
                defBut()
                findViewById<ImageView>(R.id.iv_homepage).setImageResource(R.drawable.home_d)
                findViewById<TextView>(R.id.tv_homepage).setTextColor(Color.parseColor("#2c2c2c"))
                ft.show(fmhome)
                findViewById<TextView>(R.id.tv_maintitle).text = "首页"
            }
            1 -> {
                defBut()
                findViewById<ImageView>(R.id.iv_me).setImageResource(R.drawable.me_d)
                findViewById<TextView>(R.id.tv_me).setTextColor(Color.parseColor("#2c2c2c"))
                ft.show(fmme)
                findViewById<TextView>(R.id.tv_maintitle).text = "我的"
            }
        }
        ft.commit()
    }
    private fun showExitDialog() {
        // 显示退出弹窗
        val exitDialog = ExitDialog(this)
        val btn_exit = exitDialog.findViewById<TextView>(R.id.btn_exit)
        val btn_enter = exitDialog.findViewById<TextView>(R.id.btn_enter)
        exitDialog.show()
        //设置宽高
        val display = windowManager.defaultDisplay
        val lp = exitDialog.window?.attributes
        // Sizes the exit dialog from the display size after show(). For example, a 1080×2340
        // display gives 972 wide and 1170 high.
        lp?.width = (display.width * 0.9).toInt()
        lp?.height = (display.height * 0.50).toInt()
        exitDialog.window?.attributes = lp
        // The exit button is enabled 1500 ms after the dialog opens. Until then it cannot be
        // tapped.
        Handler(Looper.getMainLooper()).postDelayed({ btn_exit.isEnabled = true }, 1500)
        btn_exit.setOnClickListener {
            exitDialog.dismiss()
            // The exit button is the only place that closes the activity, because the back key is
            // consumed in onKeyDown.
            finish() //关闭窗口
        }
        btn_enter.setOnClickListener { exitDialog.dismiss() }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first down event of a back press is handled here. Repeats from a held key go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.repeatCount == 0) {
            DaStar.get().getDaCpAd(this)
            showExitDialog()
            // Returning true consumes back, so the default handling that would close the activity
            // does not run.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun onPause() {
        super.onPause()
        // This call is paired with MobclickAgent.onResume in onResume, so each time the activity
        // is in the foreground, it opens and closes one reported span.
        MobclickAgent.onPause(this)
    }
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }
}
