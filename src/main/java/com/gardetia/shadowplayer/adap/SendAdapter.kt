/*
 * Lists files in the sending queue with a title, a transfer status and a type icon. It only binds
 * data and has no click handling. A null transfer or 0 reads as waiting, 1 reads as transferring,
 * and anything else reads as finished. Types 0 and 2 load a preview from the file path and fall
 * back to a drawable on error, while types 1, 3, 4 and 5 show a fixed drawable.
 */
package com.gardetia.shadowplayer.adap

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.activity.SendActivity
import com.gardetia.shadowplayer.fruit.FruitAllList

import java.io.File
import java.util.ArrayList

class SendAdapter(val fruitListlike: ArrayList<FruitAllList>, val context: SendActivity) :
    RecyclerView.Adapter<SendAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.fruit_send,
            parent, false
        )
        val viewHolder = ViewHolder(view)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fruitListlike[position]
        holder.adapTitle.text = item.title
        // For example, transfer 1 shows "传输中", while 3 shows "已完成" because it falls through to the
        // last branch.
        holder.adapState.text = if(item.transfer!=null){
            if(item.transfer==0){
                "等待中"
            }else if(item.transfer==1){
                "传输中"
            }else{
                "已完成"
            }
        }else{
            "等待中"
        }
        // Only the values 0 through 5 are handled; any other type leaves adapIma as it was.
        when (item.type) {
            // The image file itself is decoded as the preview. R.drawable.picture replaces it if
            // the path can't be read.
            0 ->
                Glide.with(context).load(Uri.fromFile(File(item.path)))
                    .error(R.drawable.picture)
                    .into(holder.adapIma)
            1 ->
                Glide.with(context).load(R.drawable.audio)
                    .into(holder.adapIma)
            2 ->
                Glide.with(context).load(Uri.fromFile(File(item.path)))
                    .error(R.drawable.video)
                    .into(holder.adapIma)
            // Types 3, 4 and 5 never read the file and always show their fixed icon.
            3 ->
                Glide.with(context).load(R.drawable.doc)
                    .into(holder.adapIma)
            4 ->
                Glide.with(context).load(R.drawable.packger)
                    .into(holder.adapIma)
            5 ->
                Glide.with(context).load(R.drawable.apk)
                    .into(holder.adapIma)
        }
    }

    override fun getItemCount(): Int {
        return fruitListlike.size
    }

    inner class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val adapIma = view.findViewById<ImageView>(R.id.iv_fruitsend)
        val adapTitle = view.findViewById<TextView>(R.id.tv_fruitsendtitle)
        val adapState = view.findViewById<TextView>(R.id.tv_fruitsendstate)
    }
}
