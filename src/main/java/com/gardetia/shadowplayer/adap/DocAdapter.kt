/*
 * Lists documents with name, size and a tick for a ChooseDocActivity, keeping at most one of them
 * checked. Each FruitFilesList item's check flag decides what every row shows. A tap on the card
 * either unchecks the tapped item, or clears every flag and checks it. It then hands the title,
 * size, path, type and state to adjustCheckDoc and rebinds all rows.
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

import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.activity.ChooseDocActivity
import com.gardetia.shadowplayer.fruit.FruitFilesList

import java.util.ArrayList

/**
 * 选择文档的adapter
 * */
class DocAdapter(
    private val fruitListlike:ArrayList<FruitFilesList>,
    private val context: ChooseDocActivity
) : RecyclerView.Adapter<DocAdapter.ViewHolder>(){
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val adapcheck:ImageView = view.findViewById(R.id.iv_fruitdoccheck)//文档状态
        val adapName:TextView = view.findViewById(R.id.tv_fruitdoctitle)//文档名
        val adapSize:TextView = view.findViewById(R.id.tv_fruitdocsize)//文档大小
        val adapBa:CardView = view.findViewById(R.id.cv_fruitdoc)//整体
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fruit_doc,parent,false)
        val viewHolder = ViewHolder(view)
        viewHolder.adapBa.setOnClickListener {//整体
            val position = viewHolder.adapterPosition
            val fruit:FruitFilesList = fruitListlike[position]
            if(fruit.check){
                viewHolder.adapcheck.setImageResource(R.drawable.uncheck)
                fruit.check = false
                context.adjustCheckDoc(fruit.title,fruit.size,fruit.path,fruit.type,false)
            }else{
                viewHolder.adapcheck.setImageResource(R.drawable.check)
                // The loop clears the old choice after the tapped row's image is already set to
                // checked. The order does not matter, since notifyDataSetChanged below redraws
                // every row from the flags.
                for (i in 0 until fruitListlike.size){
                    fruitListlike[i].check = false
                }
                fruit.check = true
                context.adjustCheckDoc(fruit.title,fruit.size,fruit.path,fruit.type,true)
            }
            // Rebinding all rows turns off the tick on whichever row held the earlier selection.
            notifyDataSetChanged()
        }
        return viewHolder
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fruit:FruitFilesList = fruitListlike[position]
        if(fruit.check){
            holder.adapcheck.setImageResource(R.drawable.check)
        }else{
            holder.adapcheck.setImageResource(R.drawable.uncheck)

        }
        // Unlike the media adapters, no icon is loaded here; only the name and size text are set.
        holder.adapName.text = fruit.title
        holder.adapSize.text = fruit.size
    }
    override fun getItemCount(): Int {
        return fruitListlike.size
    }
}
