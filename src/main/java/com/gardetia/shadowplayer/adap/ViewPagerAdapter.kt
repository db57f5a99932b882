/*
 * Feeds ViewPager2 from a fixed list of fragments. The page count is the list size, and each
 * position returns the same existing Fragment object from datas instead of creating a new one.
 */
package com.gardetia.shadowplayer.adap

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerAdapter(fragmentActivity: FragmentActivity, private val datas: List<Fragment>) : FragmentStateAdapter(fragmentActivity) {
    override fun createFragment(position: Int): Fragment {
        return datas[position]
    }

    override fun getItemCount(): Int {
        return datas.size
    }
}
