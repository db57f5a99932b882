/*
 * A dialog in DialogTheme whose content view is dialog_exit, set once when it is constructed.
 */
package com.gardetia.shadowplayer.privacyview

import android.app.Dialog
import android.content.Context
import com.gardetia.shadowplayer.R

/**
 * 退出弹窗，布局在构造时设置，show()之前即可查找btn_exit、btn_enter
 */
class ExitDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    init {
        setContentView(R.layout.dialog_exit)
    }
}
