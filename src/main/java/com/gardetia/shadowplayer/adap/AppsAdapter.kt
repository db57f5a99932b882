/*
 * Lists apps as rows with a name, size text and icon, and lets the user tick any number of them
 * for a ChooseAllActivity. Checked state is kept on each FruitAppsList item, so onBindViewHolder
 * redraws the tick from the model when rows are recycled. Tapping the whole card toggles that
 * flag, swaps the tick image directly without a rebind, and passes the title, sourceDir and type
 * with the new state to adjustSendfiles.
 */
package com.gardetia.shadowplayer.adap

import android.annotation.SuppressLint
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
import com.gardetia.shadowplayer.fruit.FruitAppsList

import java.util.ArrayList

/**
 * 选择App的Adapter适配器
 * */
class AppsAdapter(
    val fruitListlike:ArrayList<FruitAppsList>,
    val context: ChooseAllActivity
) : RecyclerView.Adapter<AppsAdapter.ViewHolder>(){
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
        // Clicking anywhere on the card toggles only this row; other rows keep their flags, so
        // several apps can be checked at once.
        viewHolder.adapBa.setOnClickListener {//整个条目
            // The position is read when the click happens rather than when the holder is created,
            // since the holder is reused for other items while scrolling.
            val position = viewHolder.adapterPosition
            val fruit:FruitAppsList = fruitListlike[position]
            if(fruit.check){
                viewHolder.adapcheck.setImageResource(R.drawable.uncheck)
                fruit.check = false
                // sourceDir is sent in the path slot, the same argument where the picture and
                // media adapters pass a file path.
                context.adjustSendfiles(fruit.title,fruit.sourceDir,fruit.type,false)
            }else{
                viewHolder.adapcheck.setImageResource(R.drawable.check)
                fruit.check = true
                context.adjustSendfiles(fruit.title,fruit.sourceDir,fruit.type,true)
            }
        }
        return viewHolder
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fruit:FruitAppsList = fruitListlike[position]
        holder.adapName.text = fruit.title
        holder.adapSize.text = fruit.size
        if(fruit.check){
            holder.adapcheck.setImageResource(R.drawable.check)
        }else{
            holder.adapcheck.setImageResource(R.drawable.uncheck)
        }
        // fruit.icon is handed straight to Glide, which loads whatever model it holds into the
        // icon view.
        Glide.with(context).load(fruit.icon).into(holder.adapIcon)//图标显示
    }
    override fun getItemCount(): Int {
        return fruitListlike.size
    }
}
