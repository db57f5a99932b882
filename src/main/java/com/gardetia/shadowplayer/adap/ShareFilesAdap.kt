/*
 * Shows the history of shared files and opens one in another app when its row is tapped. The click
 * handler guesses a MIME type from the text after the last dot in the path. If a type is found, it
 * fires an ACTION_VIEW intent with a file Uri; if none is found, it shows a toast. Binding sets
 * the title, always hides the status text, hides adapView only on the first row, and picks the
 * icon by type as the transfer lists do. The list is read by the adapter position current at click
 * or bind time.
 */
package com.gardetia.shadowplayer.adap

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.gardetia.shadowplayer.R
import com.gardetia.shadowplayer.activity.HistoryActivity
import com.gardetia.shadowplayer.fruit.FruitShareList

import java.io.File
import java.util.ArrayList

class ShareFilesAdap(
    val fruitListlike: ArrayList<FruitShareList>,
    val context: HistoryActivity
) :
    RecyclerView.Adapter<ShareFilesAdap.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.fruit_send,
            parent, false
        )
        val viewHolder = ViewHolder(view)
        viewHolder.adapBa.setOnClickListener {
            // The position is taken at click time so that a recycled holder opens the file of the
            // row it currently shows.
            val p = viewHolder.adapterPosition
            val item = fruitListlike[p]
            val path=item.path

            //根据文件名称的格式来判断文件类型，并调用相应应用打开
            val endIndex = path.lastIndexOf(".") + 1
            // With no dot, lastIndexOf gives -1, so endIndex is 0 and the whole path is used as
            // the extension. For example, "/sdcard/a.jpg" gives "jpg", but "/dir.v2/readme" gives
            // "v2/readme".
            val extension = path.substring(endIndex)
            // This returns null when the extension is unknown, which leads to the toast branch
            // below.
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

            if (mime != null) {//可以打开
                val intent = Intent()
                // The viewer is started in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Intent.ACTION_VIEW

                // 指定uri和它的类型
                intent.setDataAndType(Uri.fromFile(File(path)), mime)
                context.startActivity(intent)
            } else {
                // 找不到程序来打开这类文件
                Toast.makeText(context, "找不到可以用来打开此文件的程序", Toast.LENGTH_SHORT).show()
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fruitListlike[position]
        holder.adapTitle.text = item.title
        // History rows never show a transfer state, so the status line is hidden for every item.
        holder.adapState.visibility = View.GONE
        // Only the first row hides adapView; a recycled holder shows it again elsewhere.
        if (position == 0) {
            holder.adapView.visibility = View.GONE
        } else holder.adapView.visibility = View.VISIBLE
        // The icon rules match the send and receive lists: types 0 and 2 load from the file with a
        // fallback drawable, 1, 3, 4 and 5 use fixed drawables, and other values load nothing.
        when (item.type) {
            0 ->
                Glide.with(context).load(Uri.fromFile(File(item.path)))
                    .error(R.drawable.picture).into(holder.adapIma)
            1 ->
                Glide.with(context).load(R.drawable.audio).into(holder.adapIma)
            2 ->
                Glide.with(context).load(Uri.fromFile(File(item.path)))
                    .error(R.drawable.video).into(holder.adapIma)
            3 ->
                Glide.with(context).load(R.drawable.doc).into(holder.adapIma)
            4 ->
                Glide.with(context).load(R.drawable.packger).into(holder.adapIma)
            5 ->
                Glide.with(context).load(R.drawable.apk).into(holder.adapIma)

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
        /**
         * This is a plain View whose visibility is set on every bind: gone at position 0 and
         * visible everywhere else.
         */
        val adapView = view.findViewById<View>(R.id.v_fruitsendview)
        /**
         * The whole row container receives the tap, not just the icon.
         */
        val adapBa = view.findViewById<LinearLayout>(R.id.ly_fruitsend)
    }
}
