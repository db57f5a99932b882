/*
 * Lists audio and video files with title, size and icon for a ChooseAllActivity, allowing any
 * number to be ticked. Each row's state is the check flag on its FruitAudioList item. A click on
 * the card flips that flag, swaps the tick icon in place and sends the title, path, typethis and
 * new state to adjustSendfiles. Unlike the single-choice audio adapter, no other rows are cleared
 * and no full rebind follows.
 */
package com.gardetia.shadowplayer.adap

import android.annotation.SuppressLint
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.activity.ChooseAllActivity
import com.gardetia.shadowplayer.fruit.FruitAudioList

import java.io.File
import java.util.ArrayList

/**
 * 选择媒体文件Adapter
 * */
class AudiosAdapter(
    val fruitListlike:ArrayList<FruitAudioList>,
    val context: ChooseAllActivity
) : RecyclerView.Adapter<AudiosAdapter.ViewHolder>(){
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val adapName:TextView = view.findViewById(R.id.tv_fruitfilestitle)//标题
        val adapSize:TextView = view.findViewById(R.id.tv_fruitfilessize)//文件大小
        val adapcheck:ImageView = view.findViewById(R.id.iv_fruitfilescheck)//选择
        val adapBa:CardView = view.findViewById(R.id.cv_fruitfiles)//整个条目
        val adapIcon:ImageView = view.findViewById(R.id.iv_fruitfilesicon)//图标
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fruit_files,parent,false)
        val viewHolder = ViewHolder(view)
        viewHolder.adapBa.setOnClickListener {//整个条目
            // The position is read at click time rather than captured at creation, since the
            // holder is reused for other items when the list scrolls.
            val position = viewHolder.adapterPosition
            val fruit:FruitAudioList = fruitListlike[position]
            if(fruit.check){
                viewHolder.adapcheck.setImageResource(R.drawable.uncheck)
                fruit.check = false
                // typethis is passed as the file type, the same value that selects the icon in
                // onBindViewHolder.
                context.adjustSendfiles(fruit.title,fruit.path,fruit.typethis,false)
            }else{
                viewHolder.adapcheck.setImageResource(R.drawable.check)
                fruit.check = true
                context.adjustSendfiles(fruit.title,fruit.path,fruit.typethis,true)
            }
        }
        return viewHolder
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fruit:FruitAudioList = fruitListlike[position]
        holder.adapName.text = fruit.title
        holder.adapSize.text = fruit.size
        if(fruit.check){
            holder.adapcheck.setImageResource(R.drawable.check)
        }else{
            holder.adapcheck.setImageResource(R.drawable.uncheck)
        }
        // typethis 2 loads the file Uri into the icon and shows the video drawable if that load
        // fails; 1 and every other value use the audio drawable.
        when (fruit.typethis){
            1 -> Glide.with(context).load(R.drawable.audio).into(holder.adapIcon)
            2 -> Glide.with(context).load(Uri.fromFile(File(fruit.path))).error(R.drawable.video).into(holder.adapIcon)
            else -> Glide.with(context).load(R.drawable.audio).into(holder.adapIcon)
        }
    }
    override fun getItemCount(): Int {
        return fruitListlike.size
    }
}
