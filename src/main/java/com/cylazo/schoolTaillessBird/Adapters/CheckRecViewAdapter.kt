/*
 * Binds a list of HieroglyphTest results to grid cells, each a round colored card that wraps an
 * image card loaded from the network. onBindViewHolder builds the image URL from a fixed base path
 * and the test's hieroglyphImage. On narrow screens it resizes both cards. It then colors the
 * outer card by the examination flag and hands the image to Picasso, whose callback switches the
 * progress bar.
 */
package com.cylazo.schoolTaillessBird.Adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.cylazo.schoolTaillessBird.Models.HieroglyphTest
import com.cylazo.schoolTaillessBird.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * context supplies the display metrics used for sizing; testList is read by position and its size
 * is the item count, so any change to it must be reported to the adapter.
 */
class CheckRecViewAdapter (val context: Context,val testList: ArrayList<HieroglyphTest>)
    :RecyclerView.Adapter<CheckRecViewAdapter.ViewHolder>(){
    private val pathToDataImg = "http://static.example/resources/schoolTaillessBird/dataImg/"

    /**
     * Holds the two nested cards, the image and its progress bar, each looked up once per cell
     * inflated from check_grid_view_item.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val  checkItemColorCardView: CardView = itemView.findViewById(R.id.checkItemColorCardView)
        val  checkItemImageCardView: CardView = itemView.findViewById(R.id.checkItemImageCardView)
        val checkItemImageView: ImageView = itemView.findViewById(R.id.checkItemImageView)
        val checkItemImageViewLoader: ProgressBar = itemView.findViewById(R.id.checkItemImageViewLoader)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.check_grid_view_item,parent,false))
    }

    override fun getItemCount(): Int {
        return  testList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The base path and hieroglyphImage are joined with no separator added, so hieroglyphImage
        // has to be the part that follows the base path's trailing slash.
        val imageUrl = pathToDataImg + testList[position].hieroglyphImage
        // Shrink the item cards on narrow screens (360dp or less)
        val displayMetrics = context.resources.displayMetrics
        // widthPixels divided by density gives the width in dp; for example 1080 px at density 3.0
        // gives 360 dp, which counts as narrow. Wider screens keep the sizes from the layout file.
        if(displayMetrics.widthPixels/displayMetrics.density <= 360){
            // The outer card becomes a 70 dp square with a 35 dp radius, half its side, so it is
            // drawn as a circle.
            val linearLayoutParams = RelativeLayout.LayoutParams((70 * displayMetrics.density).toInt(),
                (70 * displayMetrics.density).toInt())
            linearLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            holder.checkItemColorCardView.radius = 35 * displayMetrics.density
            holder.checkItemColorCardView.layoutParams = linearLayoutParams
            // The inner card is 66 dp with a 33 dp radius, a circle 4 dp smaller, which leaves a 2
            // dp ring of the outer card's color around the image.
            val linearLayoutParamsImageView = RelativeLayout.LayoutParams((66 * displayMetrics.density).toInt(),
                (66 * displayMetrics.density).toInt())
            linearLayoutParamsImageView.addRule(RelativeLayout.CENTER_IN_PARENT)
            linearLayoutParamsImageView.addRule(RelativeLayout.CENTER_HORIZONTAL)
            holder.checkItemImageCardView.radius = 33 * displayMetrics.density
            holder.checkItemImageCardView.layoutParams = linearLayoutParamsImageView
        }
        // examination true gets one fixed color and false gets the other, so the ring shows the
        // test result.
        if(testList[position].examination){
            holder.checkItemColorCardView.setCardBackgroundColor(Color.parseColor("#117243"))
        }else if(!testList[position].examination){
            holder.checkItemColorCardView.setCardBackgroundColor(Color.parseColor("#BC0022"))
        }
        // Picasso loads the image asynchronously. The loader is shown again for a recycled holder,
        // hidden only after a successful load and stays visible on error.
        holder.checkItemImageViewLoader.visibility = View.VISIBLE
        Picasso.get()
            .load(imageUrl)
            .into(holder.checkItemImageView,object: Callback {
                override fun onSuccess() {
                    holder.checkItemImageViewLoader.visibility = View.INVISIBLE
                }
                override fun onError(e: Exception) {
                    holder.checkItemImageViewLoader.visibility = View.VISIBLE
                }
            })
    }
}
