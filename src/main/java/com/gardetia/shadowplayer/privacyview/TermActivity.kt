/*
 * Shows one of two fixed texts with a matching title, chosen by the type extra, and has a back
 * icon that finishes the screen.
 */
package com.gardetia.shadowplayer.privacyview

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gardetia.shadowplayer.R

/**
 * 隐私政策（type = "Privacy"）和用户协议（type = "Term"）
 */
class TermActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_term)
        // This assignment replaces any system UI flags already on the decor view, leaving only the
        // light status bar, which draws the status bar icons dark.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<ImageView>(R.id.iv_termback).setOnClickListener {
            finish()
        }
        // Any other type value, or none at all, leaves the title and content exactly as the layout
        // inflated them.
        when (intent.getStringExtra("type")) {
            "Privacy" -> {
                findViewById<TextView>(R.id.tv_termtitle).setText(R.string.privacy_title)
                findViewById<TextView>(R.id.tv_termcontent).setText(R.string.privacy_policy)
            }
            "Term" -> {
                findViewById<TextView>(R.id.tv_termtitle).setText(R.string.term_title)
                findViewById<TextView>(R.id.tv_termcontent).setText(R.string.terms_of_use)
            }
        }
    }
}
