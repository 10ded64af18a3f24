/*
 * Shows a list of menu cards, each with an image resource and a title, and reports taps to the
 * callback supplied by the owner. The item count comes from imageList alone, so titleList needs at
 * least as many entries or binding fails with an index error.
 */
package com.cylazo.schoolTaillessBird.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.cylazo.schoolTaillessBird.R

class MainAdapter
    (val imageList: ArrayList<Int>, val titleList: ArrayList<String>,
     private val mainAdapterCallback: (id: Int)->Unit)
    :RecyclerView.Adapter<MainAdapter.ViewHolder>() {

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val contrainer = itemView.findViewById<RelativeLayout>(R.id.itemContainer)
        val cardView = itemView.findViewById<CardView>(R.id.mainCardView)
        val imageView = itemView.findViewById<ImageView>(R.id.mainImageView)
        val textView = itemView.findViewById<TextView>(R.id.mainTextView)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_rec_view_item,parent, false))
    }

    override fun getItemCount(): Int {
        return imageList.size
    }

    // The click listener is replaced on every bind and captures the position at that moment. The
    // callback gets a 1-based id, so tapping the first card passes 1.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.imageView.setImageResource(imageList[position])
        holder.textView.text = titleList[position]
        holder.contrainer.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                mainAdapterCallback(position + 1)
            }
        })
    }

}
