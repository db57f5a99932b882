/*
 * Inflates the fm_me layout, asks DaStar for an ad tied to the FL_me container once the view
 * exists, and wires three cards. The feedback card shows a dialog with contact instructions. The
 * privacy and terms cards both open TermActivity and differ only in the "type" extra they send. No
 * state is kept between calls.
 */
package com.gardetia.shadowplayer.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.hhw.da.core.DaStar
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.privacyview.TermActivity

class MeFragment : Fragment() {
    //创建布局
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fm_me, container, false)
    }

    //界面初始化
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //广告初始化
        DaStar.get().getDaBlsAd(activity as Activity,"hight",90,"containerid","FL_me")

        //界面组件初始化
        requireView().findViewById<CardView>(R.id.cd_feedback).setOnClickListener {
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            builder.setTitle("问题反馈")
            builder.setMessage("请发送邮件到 feedback@mail.example")
            // Back and outside taps cannot dismiss it, so one of the two buttons must be pressed.
            builder.setCancelable(false)
            // Both buttons have empty handlers and only close the dialog.
            builder.setPositiveButton("确定") { _, _ -> }
            builder.setNegativeButton("取消") { _, _ -> }
            builder.create().show()
        }
        requireView().findViewById<CardView>(R.id.cd_pri).setOnClickListener {
            val intent = Intent(activity, TermActivity::class.java)
            // The cd_ter handler below builds the same intent but sends "Term" in place of
            // "Privacy".
            intent.putExtra("type", "Privacy")
            startActivity(intent)
        }
        requireView().findViewById<CardView>(R.id.cd_ter).setOnClickListener {
            val intent = Intent(activity, TermActivity::class.java)
            intent.putExtra("type", "Term")
            startActivity(intent)
        }
    }

}
