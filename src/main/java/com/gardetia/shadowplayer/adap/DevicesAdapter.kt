/*
 * Supplies one list row per DeviceInfo, showing only the device's name; each row is inflated from
 * item_device unless the list hands back a recycled view to reuse.
 */
package com.gardetia.shadowplayer.adap

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.gardetia.shadowplayer.R
import com.ykbjson.lib.screening.bean.DeviceInfo

/**
 * 投屏设备列表，每行显示设备名称
 */
class DevicesAdapter(context: Context) : ArrayAdapter<DeviceInfo>(context, R.layout.item_device) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_device, parent, false)
        // A null item sets the name text to null, which leaves the row blank.
        view.findViewById<TextView>(R.id.tv_devicename).text = getItem(position)?.name
        return view
    }
}
