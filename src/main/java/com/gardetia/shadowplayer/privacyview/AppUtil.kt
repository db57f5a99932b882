/*
 * Lets an interstitial ad be requested at most once per calendar day by comparing today's yyyyMMdd
 * string with the one last stored under adday.
 */
package com.gardetia.shadowplayer.privacyview

import android.app.Activity
import android.content.Context
import com.hhw.da.core.DaStar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtil {
    /**
     * 每天最多展示一次插屏广告，展示的日期保存在SharedPreferences
     */
    fun getTodayAd(activity: Activity) {
        val sp = activity.getSharedPreferences("AppUtil", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        if (sp.getString("adday", "") == today) return
        // The day is saved before the ad is requested, so a failing ad call still uses up that
        // day's one chance.
        sp.edit().putString("adday", today).apply()
        DaStar.get().getDaCpAd(activity)
    }
}
