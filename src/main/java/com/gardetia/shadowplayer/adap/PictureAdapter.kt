/*
 * Shows picture files, each with a check icon, and lets the user select them by tapping the
 * picture. The click handler in onCreateViewHolder flips the item's check flag in the shared list
 * and reports the change to ChoosePictureActivity through adjustCheckPicture. It then redraws
 * every row, and onBindViewHolder repaints each icon from its flag. When the activity's radio flag
 * is true, all other flags are cleared first, so only one picture stays checked.
 */
package com.gardetia.shadowplayer.adap

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.activity.ChoosePictureActivity
import com.gardetia.shadowplayer.fruit.FruitPictureList

import java.io.File
import java.util.ArrayList

class PictureAdapter(
    private val fruitListlike: ArrayList<FruitPictureList>,
    private val context: ChoosePictureActivity
) :
    RecyclerView.Adapter<PictureAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.fruit_picture,
            parent, false
        )
        val viewHolder = ViewHolder(view)
        viewHolder.adapBa.setOnClickListener {
            // The position is read when the click happens, not when the holder is created, because
            // the holder is reused for different rows.
            val p = viewHolder.adapterPosition
            val item = fruitListlike[p]
            if (item.check) {
                // The icon is set here for instant feedback, but notifyDataSetChanged below
                // rebinds it from the flag anyway.
                viewHolder.adapcheck.setImageResource(R.drawable.uncheck)
                item.check = false
                context.adjustCheckPicture(item.title, item.path, item.filetype, false)
            } else {
                viewHolder.adapcheck.setImageResource(R.drawable.check)
                // In single-choice mode clear every other selection first
                if (context.radio) {
                    // This loop also clears the tapped item, which is set back to true right
                    // after. Only flags change here, and the other rows are repainted by the full
                    // refresh.
                    for (i in 0 until fruitListlike.size) {
                        fruitListlike[i].check = false
                    }
                }
                item.check = true
                context.adjustCheckPicture(item.title, item.path, item.filetype, true)
            }
            // A full refresh is needed because in radio mode rows other than the tapped one may
            // have lost their check.
            notifyDataSetChanged()
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fruitListlike[position]
        if (item.check) {
            holder.adapcheck.setImageResource(R.drawable.check)
        } else {
            holder.adapcheck.setImageResource(R.drawable.uncheck)
        }
        // Glide loads the file asynchronously into the reused ImageView and replaces whatever an
        // earlier binding put there.
        Glide.with(context).load(Uri.fromFile(File(item.path)))
            .into(holder.adapBa)
    }

    override fun getItemCount(): Int {
        return fruitListlike.size
    }

    inner class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val adapcheck = view.findViewById<ImageView>(R.id.iv_fruitpicturecheck)
        val adapBa = view.findViewById<ImageView>(R.id.iv_fruitpicture)
    }
}
