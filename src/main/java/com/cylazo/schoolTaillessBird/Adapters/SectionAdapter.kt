/*
 * Lays out a list of hieroglyphs as a sectioned grid. The list is cut into chunks of twenty, and
 * each chunk becomes a section whose header names its first and last ID; a short final chunk is
 * folded into the section before it. getSectionCount decides whether that folding applies and
 * lowers the shared sectionCount field. getItemCountForSection, the header and item binders and
 * the click handler then compare sectionCount with the chunk count. That comparison chooses
 * between a direct index and a shifted index into the next chunk, so all of them rely on
 * getSectionCount having run first. Each item loads its image through Picasso and is tinted by
 * whether its ID is in learnedArray. A tap either passes the item to sectionItemCallback or, when
 * the item is locked, opens the subscription pop-up.
 */
package com.cylazo.schoolTaillessBird.Adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.cylazo.schoolTaillessBird.Models.HieroglyphInfo
import com.cylazo.schoolTaillessBird.Models.PopUpClass
import com.cylazo.schoolTaillessBird.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter

import io.realm.RealmList

/**
 * isBoughtSubscription unlocks every item; without it only IDs below 9 are open. hieroglyphLevel
 * picks the spinner drawable and is passed on to the pop-up.
 */
class SectionAdapter(private var hieroglyphList:ArrayList<HieroglyphInfo>, private val context: Context, private val isBoughtSubscription: Boolean, private val learnedArray: RealmList<Int>, private val hieroglyphLevel: Int, private val activity: Activity, private val sectionItemCallback: ((HieroglyphInfo)->Unit))
   : SectionedRecyclerViewAdapter<SectionAdapter.CountHeaderViewHolder, SectionAdapter.CountItemViewHolder, SectionAdapter.CountFooterViewHolder>()
{

    /**
     * The list is chunked once, at construction, into lists of offset items, and the last chunk
     * may be shorter. An empty list gives no chunks and therefore no sections.
     */
    private val chunkedList = hieroglyphList.chunked(offset)

    /**
     * Starts equal to the chunk count and is lowered by one in getSectionCount when the last chunk
     * is folded. Every other method compares it with chunkedList.size to tell the two layouts
     * apart.
     */
    private var sectionCount = chunkedList.size
    /**
     * Overwritten on each getItemCountForSection call; only the value that call returns is used.
     */
    private var itemInSection = offset
    /**
     * Built once and shared by all locked items.
     */
    private var popUpClass: PopUpClass = PopUpClass(context, activity)


    override fun getSectionCount(): Int {
        //определяем нужно ли показывать последний не полный фразел

        if (chunkedList.size > 1 && chunkedList[chunkedList.size-1].size < offset)
        {
            // A partial last chunk gets no section of its own, and its items are appended to the
            // section before it. With 45 items the chunks are 20, 20 and 5, and two sections are
            // shown. With fewer than 20 items in total they form the one section.
            sectionCount = chunkedList.size - 1
        }

        // Calling this again is harmless, because the fold condition still holds and gives the
        // same value.
        return sectionCount
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): CountItemViewHolder {

        // Inflated against the parent without attaching, so the parent's layout params apply and
        // RecyclerView does the attaching. The header and footer creators below follow the same
        // pattern.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sectioned_recview_item, parent, false)
        return CountItemViewHolder(view)
    }

    override fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): CountFooterViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.sectioned_footer, parent, false)
        return CountFooterViewHolder(view)
    }

    override fun getItemCountForSection(section: Int): Int {

        // Each section starts from its own chunk's size. With 45 items, section 0 returns 20.
        itemInSection = chunkedList[section].size

        if (sectionCount != chunkedList.size)
        {
            // Only the last section grows, holding its own full chunk followed by the short one.
            // With 45 items, section 1 returns 20 + 5 = 25, where positions 0 to 19 come from
            // chunk 1 and positions 20 to 24 from chunk 2.
            if (section == sectionCount-1)
            {
                //для последнего фразела количество его элементоы + размер стандартного фразела
                itemInSection = chunkedList[chunkedList.size - 1].size + offset
            }
        }
        return itemInSection
    }

    override fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): CountHeaderViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.section_header, parent, false)
        return CountHeaderViewHolder(view)
    }


    override fun onBindSectionFooterViewHolder(holder: CountFooterViewHolder?, section: Int)
    {
        // Only resets the footer's minimum width, and hasFooterInSection reports no footer for any
        // section.
        holder!!.footerLayout.minimumWidth = 0
    }

    override fun onBindItemViewHolder(holder: CountItemViewHolder, section: Int, position: Int)
    {

        // Levels 1 and 2 and levels 3 to 6 each pick a spinner drawable. Any other level keeps the
        // drawable set by the item layout.
        if (hieroglyphLevel == 1)
            holder.imgProgressBar.indeterminateDrawable = AppCompatResources.getDrawable(context, R.drawable.spinner_ring_red )
        if (hieroglyphLevel == 2)
            holder.imgProgressBar.indeterminateDrawable = AppCompatResources.getDrawable(context, R.drawable.spinner_ring_gold )
        if (hieroglyphLevel == 3 || hieroglyphLevel == 4 || hieroglyphLevel == 5 || hieroglyphLevel == 6)
            holder.imgProgressBar.indeterminateDrawable = AppCompatResources.getDrawable(context, R.drawable.spinner_ring_green )


        // Width in dp is pixels divided by density. For example, 720 px at density 2.0 gives 360
        // dp, which takes the 70 dp size below.
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density

        if (dpWidth <= 360)
        {
            val params = RelativeLayout.LayoutParams((70 * displayMetrics.density).toInt(), (70 * displayMetrics.density).toInt())
            holder.secCardView.radius = 35 * displayMetrics.density
            holder.secCardView.layoutParams = params
        }

        // This check runs after the 360 one, so a screen of 340 dp or less ends with the 60 dp
        // size. The radius is half the side in both cases, so the card is round. Wider screens
        // keep the size from the layout.
        if (dpWidth <= 340)
        {
            val params = RelativeLayout.LayoutParams((60 * displayMetrics.density).toInt(), (60 * displayMetrics.density).toInt())
            holder.secCardView.radius = 30 * displayMetrics.density
            holder.secCardView.layoutParams = params
        }



        // Unfolded layout: section and position index chunkedList directly.
        if (sectionCount == chunkedList.size)
        {
            // Loads the file named by hieroglyphImage. The spinner is hidden once the image
            // arrives and shown again if loading fails.
            Picasso.get().load("http://content.example/resources/schoolTaillessBird/dataImg/${chunkedList[section][position].hieroglyphImage}").into(holder.secImageView, object : Callback {
                override fun onSuccess() {
                    holder.imgProgressBar.visibility = View.INVISIBLE
                }
                override fun onError(e: Exception?) {
                    holder.imgProgressBar.visibility = View.VISIBLE
                }
            })

            // With a subscription the lock icon is hidden, learned IDs get the darker tint and a
            // tap opens the item.
            if (isBoughtSubscription)
            {
                holder.sectionedLockImageView.visibility = View.INVISIBLE

                if (learnedArray.contains(chunkedList[section][position].hieroglyphID)) {
                    holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))
                } else {
                    holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                }
                containerClickListener(holder, section, position)
            }
            else
            {
                when
                {
                    // Without a subscription only IDs below 9 behave as open items. A null ID
                    // makes !! throw here.
                    chunkedList[section][position].hieroglyphID!! < 9 ->
                    {
                        holder.sectionedLockImageView.visibility = View.INVISIBLE

                        if (learnedArray.contains(chunkedList[section][position].hieroglyphID))
                        {holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))}
                        else {
                            holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                        }
                        containerClickListener(holder, section, position)
                    }

                    else ->
                    {
                        // Locked item: the lock icon is shown, the card always gets the unlearned
                        // tint and a tap opens the subscription pop-up instead of the callback.
                        holder.sectionedLockImageView.visibility = View.VISIBLE
                        holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                        containerShowSubscription(holder)
                    }
                }
            }
        }


        //последний неполный фразел показывается в конце предыдущей секции
        if (sectionCount == chunkedList.size-1)
        {
            // Only the last section contains folded items; earlier sections fall to the direct
            // branch further down.
            if (section == sectionCount-1)
            {
                // The first offset positions of the last section come from that section's own full
                // chunk.
                if (position < offset)
                {
                    Picasso.get().load("http://content.example/resources/schoolTaillessBird/dataImg/${chunkedList[section][position].hieroglyphImage}").into(holder.secImageView, object : Callback {
                        override fun onSuccess() {
                            holder.imgProgressBar.visibility = View.INVISIBLE
                        }

                        override fun onError(e: Exception?) {
                            holder.imgProgressBar.visibility = View.VISIBLE
                        }
                    })

                    if (isBoughtSubscription) {
                        holder.sectionedLockImageView.visibility = View.INVISIBLE

                        if (learnedArray.contains(chunkedList[section][position].hieroglyphID)) {
                            holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))
                        } else {
                            holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                        }
                        containerClickListener(holder, section, position)
                    } else {
                        when {
                            chunkedList[section][position].hieroglyphID!! < 9 -> {
                                holder.sectionedLockImageView.visibility = View.INVISIBLE

                                if (learnedArray.contains(chunkedList[section][position].hieroglyphID)) {
                                    holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))
                                } else {
                                    holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                                }
                                containerClickListener(holder, section, position)
                            }

                            else -> {
                                holder.sectionedLockImageView.visibility = View.VISIBLE
                                holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                                containerShowSubscription(holder)
                            }
                        }
                    }
                }
                // Positions from offset onward map into the short chunk. With 45 items, position
                // 23 of section 1 reads chunkedList[2][3], the 44th item.
                if (position >= offset)
                {

                    Picasso.get().load("http://content.example/resources/schoolTaillessBird/dataImg/${chunkedList[section+1][position-offset].hieroglyphImage}").into(holder.secImageView, object : Callback {
                        override fun onSuccess() {
                            holder.imgProgressBar.visibility = View.INVISIBLE
                        }

                        override fun onError(e: Exception?) {
                            holder.imgProgressBar.visibility = View.VISIBLE
                        }
                    })

                    if (isBoughtSubscription) {
                        holder.sectionedLockImageView.visibility = View.INVISIBLE

                        if (learnedArray.contains(chunkedList[section+1][position-offset].hieroglyphID)) {
                            holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))
                        } else {
                            holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                        }
                        // The listener is given the unshifted position and repeats the same shift
                        // itself when tapped.
                        containerClickListener(holder, section, position)
                    } else {
                        when {
                            chunkedList[section+1][position-offset].hieroglyphID!! < 9 -> {
                                holder.sectionedLockImageView.visibility = View.INVISIBLE

                                if (learnedArray.contains(chunkedList[section+1][position-offset].hieroglyphID)) {
                                    holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))
                                } else {
                                    holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                                }
                                containerClickListener(holder, section, position)
                            }

                            else -> {
                                holder.sectionedLockImageView.visibility = View.VISIBLE
                                holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                                containerShowSubscription(holder)
                            }
                        }
                    }
                }
            }
            else
            {
                // Sections before the last one in the folded layout index directly, as in the
                // unfolded case.
                Picasso.get().load("http://content.example/resources/schoolTaillessBird/dataImg/${chunkedList[section][position].hieroglyphImage}").into(holder.secImageView, object : Callback {
                    override fun onSuccess() {
                        holder.imgProgressBar.visibility = View.INVISIBLE
                    }

                    override fun onError(e: Exception?) {
                        holder.imgProgressBar.visibility = View.VISIBLE
                    }
                })

                if (isBoughtSubscription)
                {
                    holder.sectionedLockImageView.visibility = View.INVISIBLE

                    if (learnedArray.contains(chunkedList[section][position].hieroglyphID))
                    {holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))}
                    else {
                        holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                    }
                    containerClickListener(holder, section, position)
                }
                else
                {
                    when
                    {
                        chunkedList[section][position].hieroglyphID!! < 9 ->
                        {
                            holder.sectionedLockImageView.visibility = View.INVISIBLE

                            if (learnedArray.contains(chunkedList[section][position].hieroglyphID))
                            {holder.secCardView.setCardBackgroundColor(Color.parseColor("#A9A9A9"))}
                            else
                            {
                                holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                            }
                            containerClickListener(holder, section, position)
                        }

                        else ->
                        {
                            holder.sectionedLockImageView.visibility = View.VISIBLE
                            holder.secCardView.setCardBackgroundColor(Color.parseColor("#80FFFFFF"))
                            containerShowSubscription(holder)
                        }
                    }
                }
            }
        }
    }



    /**
     * The header text is built from hieroglyphID values, so it reads as a range only if IDs rise
     * through the list.
     */
    override fun onBindSectionHeaderViewHolder(holder: CountHeaderViewHolder, section: Int) {

        if (sectionCount == chunkedList.size)
        {
            // Names the first and last ID of the section's own chunk, for example "1 - 20" when
            // IDs run from 1.
            holder.sectionHeader.text = "${chunkedList[section][0].hieroglyphID} - ${chunkedList[section][chunkedList[section].size - 1].hieroglyphID}"
        }
        if (sectionCount == chunkedList.size-1) {

            if (section == sectionCount-1) {

                // The last folded section ends with the last ID of the short chunk: with 45 items
                // numbered 1 to 45, section 1 reads "21 - 45".
                holder.sectionHeader.text = "${chunkedList[section][0].hieroglyphID} - ${chunkedList[section+1].last().hieroglyphID}"
            } else
            {

                holder.sectionHeader.text = "${chunkedList[section][0].hieroglyphID} - ${chunkedList[section][chunkedList[section].size - 1].hieroglyphID}"
            }
        }

    }

    class CountHeaderViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val sectionHeader : TextView = itemView.findViewById(R.id.section_text)

    }

    /**
     * Views are looked up once per holder and reused on every bind that recycles it.
     */
    class CountItemViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val container : RelativeLayout = itemView.findViewById(R.id.itemContainer)
        val secCardView : CardView = itemView.findViewById(R.id.sectionedCardView)
        val secImageView : ImageView = itemView.findViewById(R.id.sectionedImageView)
        val imgProgressBar : ProgressBar = itemView.findViewById(R.id.imageProgressBar)
        val sectionedLockImageView : ImageView = itemView.findViewById(R.id.sectionedLockImageView)
    }

    /**
     * Holds the footer layout that onBindSectionFooterViewHolder adjusts.
     */
    class CountFooterViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val footerLayout : LinearLayout = itemView.findViewById(R.id.footerLayout)
    }


    /**
     * Captures section and position at bind time and resolves the item only when the container is
     * tapped. It uses the same mapping as the binder, so a tap at position 23 of the folded last
     * section passes chunkedList[section+1][3].
     */
    private fun containerClickListener(holder: CountItemViewHolder, section: Int, position:Int)
    {
        // setOnClickListener replaces whatever listener the recycled holder carried, so a holder
        // that was locked before does not keep opening the pop-up.
        holder.container.setOnClickListener {

            if (sectionCount == chunkedList.size)
            {
                sectionItemCallback(chunkedList[section][position])
            }

            if (sectionCount == chunkedList.size-1)
            {
                if (section == sectionCount-1)
                {
                    if (position>=offset)
                    {
                        sectionItemCallback(chunkedList[section+1][position-offset])
                    }

                    if (position<offset)
                    {
                        sectionItemCallback(chunkedList[section][position])
                    }
                }
                else
                {
                    sectionItemCallback(chunkedList[section][position])
                }
            }
        }
    }

    /**
     * Also replaces the holder's previous listener. The shared pop-up receives the tapped view
     * along with the level and activity.
     */
    private fun containerShowSubscription(holder: CountItemViewHolder)
    {
        holder.container.setOnClickListener {
            popUpClass.showPopUpWindowFromRecyclerView(it, context, hieroglyphLevel, activity)
        }
    }

    /**
     * Every section reports no footer.
     */
    override fun hasFooterInSection(section: Int): Boolean {
        return false
    }

    /**
     * offset is the chunk size. It is used for chunking, for the fold test in getSectionCount and
     * for shifting positions into the next chunk.
     */
    companion object {
        //размер стандартного фразела
        private const val offset = 20
    }

}
