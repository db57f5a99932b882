/*
 * Inflates fm_home and returns it unattached, so the fragment manager can add it to the container;
 * the fragment sets no listeners or state of its own.
 */
package com.gardetia.shadowplayer.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.gardetia.shadowplayer.R

/**
 * 首页：投屏、打印、互传三张卡片，点击事件由MainActivity设置
 */
class HomeFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself,
        // and attaching here as well would add it twice.
        return inflater.inflate(R.layout.fm_home, container, false)
    }
}
