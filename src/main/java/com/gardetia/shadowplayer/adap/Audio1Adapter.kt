/*
 * Lists audio and video files for a ChooseAudioActivity and allows at most one of them to be
 * checked at a time. Selection lives in each FruitAudioList's check flag. A click either clears
 * the tapped item, or clears every item and then checks the tapped one. It then reports only the
 * path and new state to adjustSendfiles, and calls notifyDataSetChanged so every visible row
 * redraws its tick from the flags. onBindViewHolder picks each row's icon from typethis.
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
import com.gardetia.shadowplayer.activity.ChooseAudioActivity
import com.gardetia.shadowplayer.fruit.FruitAudioList

import java.io.File
import java.util.ArrayList

class Audio1Adapter(
    val fruitListlike:ArrayList<FruitAudioList>,
    val context: ChooseAudioActivity,
) : RecyclerView.Adapter<Audio1Adapter.ViewHolder>(){
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val adapName:TextView = view.findViewById(R.id.tv_fruitfilestitle)
        val adapSize:TextView = view.findViewById(R.id.tv_fruitfilessize)
        val adapcheck:ImageView = view.findViewById(R.id.iv_fruitfilescheck)
        val adapBa:CardView = view.findViewById(R.id.cv_fruitfiles)
        val adapIcon:ImageView = view.findViewById(R.id.iv_fruitfilesicon)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fruit_files,parent,false)
        val viewHolder = ViewHolder(view)
        viewHolder.adapBa.setOnClickListener {
            val position = viewHolder.adapterPosition
            val fruit = fruitListlike[position]
            if(fruit.check){
                viewHolder.adapcheck.setImageResource(R.drawable.uncheck)
                fruit.check = false
                context.adjustSendfiles(fruit.path,false)
            }else{
                // Clearing all flags before setting the tapped one keeps a single selection; for
                // example, with item 2 checked, tapping item 5 leaves only item 5 true.
                for(i in 0 until fruitListlike.size){
                    fruitListlike[i].check = false
                }
                viewHolder.adapcheck.setImageResource(R.drawable.check)
                fruit.check = true
                context.adjustSendfiles(fruit.path,true)
            }
            // A full rebind is needed because the previously checked row may sit in another
            // holder, whose tick image would otherwise stay on.
            notifyDataSetChanged()
        }
        return viewHolder
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fruit = fruitListlike[position]
        holder.adapName.text = fruit.title
        holder.adapSize.text = fruit.size
        if(fruit.check){
            holder.adapcheck.setImageResource(R.drawable.check)
        }else{
            holder.adapcheck.setImageResource(R.drawable.uncheck)
        }
        // typethis 2 loads the file itself as the icon and falls back to the video drawable if
        // that load fails; 1 and any other value show the audio drawable.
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
