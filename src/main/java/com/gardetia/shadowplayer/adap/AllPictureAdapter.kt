/*
 * Shows picture files as thumbnails in a RecyclerView and lets the user tick any number of them
 * for a ChooseAllActivity. Each row's checked state lives in the check flag of its
 * FruitPictureList item, so binding and clicks read and write the same list. A click on the
 * thumbnail flips that flag, swaps the tick icon on the spot and reports the title, path, file
 * type and new state to the activity through adjustSendfiles.
 */
package com.gardetia.shadowplayer.adap

import android.annotation.SuppressLint
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.activity.ChooseAllActivity
import com.gardetia.shadowplayer.fruit.FruitPictureList

import java.io.File
import java.util.ArrayList

/**
 * 选择图片Adapter
 * */
class AllPictureAdapter(
    val fruitListlike:ArrayList<FruitPictureList>,
    val context: ChooseAllActivity
) : RecyclerView.Adapter<AllPictureAdapter.ViewHolder>(){
    /**
     * Looks up the tick icon and the thumbnail view once for each inflated row, so binding does no
     * view searches.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val adapcheck:ImageView = view.findViewById(R.id.iv_fruitpicturecheck)//选择
        val adapBa:ImageView = view.findViewById(R.id.iv_fruitpicture)//整体
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fruit_picture,parent,false)
        val viewHolder = ViewHolder(view)
        // The listener is set once per holder and reads adapterPosition at click time, because a
        // recycled holder shows different items over its life.
        viewHolder.adapBa.setOnClickListener {//整体
            val position = viewHolder.adapterPosition
            val fruit:FruitPictureList = fruitListlike[position]
            if (fruit.check){
                viewHolder.adapcheck.setImageResource(R.drawable.uncheck)
                fruit.check = false
                context.adjustSendfiles(fruit.title,fruit.path,fruit.filetype,false)
            }else{
                viewHolder.adapcheck.setImageResource(R.drawable.check)
                fruit.check = true
                context.adjustSendfiles(fruit.title,fruit.path,fruit.filetype,true)
            }

        }
        return viewHolder
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fruit:FruitPictureList = fruitListlike[position]
        if(fruit.check){
            holder.adapcheck.setImageResource(R.drawable.check)
        }else{
            holder.adapcheck.setImageResource(R.drawable.uncheck)
        }
        // The thumbnail is loaded from a file Uri built from the stored path, and Glide.with on
        // the activity ties the load to that activity's lifecycle.
        val uri = Uri.fromFile(File(fruit.path))
        Glide.with(context).load(uri).into(holder.adapBa)//图片显示
    }
    override fun getItemCount(): Int {
        return fruitListlike.size
    }
}
