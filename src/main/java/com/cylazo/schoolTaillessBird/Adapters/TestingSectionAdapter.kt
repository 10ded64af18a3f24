/*
 * Lays out a two-section test menu through SectionedRecyclerViewAdapter: section 0 lists the
 * intermediate tests, numbered from 1, and section 1 holds a single exam entry. The library takes
 * the section count and the per-section item counts, then calls the header and item bind methods
 * with a section and a position inside that section. A tap reports that section and position to
 * testingItemCallback. Intermediate cards slide in with a duration that grows with their position.
 */
package com.cylazo.schoolTaillessBird.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.cylazo.schoolTaillessBird.Models.HieroglyphTest
import com.cylazo.schoolTaillessBird.R
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter

/**
 * testList sets how many intermediate tests appear; context loads the strings and the slide
 * animation.
 */
class TestingSectionAdapter(private val testList: ArrayList<HieroglyphTest>,
                            private val context: Context, private val hieroglyphLevel: Int,
                            private val testingItemCallback: (section: Int, position: Int)->Unit)
    : SectionedRecyclerViewAdapter<TestingSectionAdapter.CountHeaderViewHolder,
        TestingSectionAdapter.CountItemViewHolder,
        TestingSectionAdapter.CountFooterViewHolder>(){

    class CountItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val container: RelativeLayout = itemView.findViewById(R.id.testingRecViewContainer)
        val testCardView: CardView = itemView.findViewById(R.id.testingCardView)
        val testProgressBar: ProgressBar = itemView.findViewById(R.id.imageProgressBar)
        val testTextView: TextView = itemView.findViewById(R.id.testingTitle)
    }
    class CountFooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val footerLayout: LinearLayout = itemView.findViewById(R.id.footerLayout)
    }
    class CountHeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val testingHeader: TextView = itemView.findViewById(R.id.section_text)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): CountItemViewHolder {
        // parent is nullable in the library signature; the !! throws if no parent is passed.
        return CountItemViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.testing_recview_item, parent,false))
    }

    override fun onCreateSectionFooterViewHolder(parent: ViewGroup?, viewType: Int): CountFooterViewHolder {
        return CountFooterViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.sectioned_footer, parent, false))
    }

    override fun onCreateSectionHeaderViewHolder(
        parent: ViewGroup?,
        viewType: Int
    ): CountHeaderViewHolder {
        return CountHeaderViewHolder(
            LayoutInflater.from(parent!!.context).inflate(
                R.layout.section_header,
                parent,
                false
            )
        )
    }

    // Section 0 holds the intermediate tests (one per 20 hieroglyphs), section 1 the single exam
    override fun getItemCountForSection(section: Int): Int {
        // A short last group joins the one before it, so for example 45 tests give 2 items. With
        // fewer than 20 tests they form the one group.
        return if(section == 0) if((testList.size % 20) == 0) testList.size / 20 else maxOf(testList.size / 20, 1) else 1
    }

    private var chunkedList = testList.chunked(20)

    override fun getSectionCount(): Int {
        return 2
    }

    /**
     * Both sections report no footer.
     */
    override fun hasFooterInSection(section: Int): Boolean {
        return false
    }


    override fun onBindSectionFooterViewHolder(holder: CountFooterViewHolder?, section: Int) {
        holder!!.footerLayout.minimumWidth = 0
    }

    /**
     * position counts within the section, so the first intermediate item is position 0 and is
     * labelled 1, and the exam in section 1 is position 0.
     */
    override fun onBindItemViewHolder(holder: CountItemViewHolder?, section: Int, position: Int) {
        if(section == 0){
            holder!!.testTextView.text = context.getString(R.string.testing_intermediate_item) + " " + (position + 1).toString()
            // The duration is position times 200 ms: item 0 gets 0 ms and item 3 gets 600 ms, so
            // later cards take longer to slide in.
            setAnimation(holder.testCardView, position, (position * 200).toLong())
        }else if(section == 1){
            holder!!.testTextView.text = context.getString(R.string.testing_exams_item)
        }
        // The listener is set again on every bind so that a recycled holder reports its current
        // section and position, not those from an earlier bind.
        holder!!.container.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                testingItemCallback(section,position)
            }
        })
    }


    /**
     * Titles follow the same order as getItemCountForSection: section 0 is intermediate and
     * section 1 is the exam.
     */
    override fun onBindSectionHeaderViewHolder(holder: CountHeaderViewHolder?, section: Int) {
        if(section == 0){
            holder!!.testingHeader.text = context.getString(R.string.testing_intermediate_title)
        }else if(section == 1){
            holder!!.testingHeader.text = context.getString(R.string.testing_exams_title)
        }

    }

    /**
     * Highest position animated so far. It starts at -1 so position 0 animates on its first bind,
     * and it only ever grows, so scrolling back or rebinding does not replay an animation.
     */
    private var lastPosition = -1

    /**
     * Only positions beyond lastPosition animate, so each card slides in once, the first time the
     * list reaches it. Only section 0 calls this, passing its in-section positions.
     */
    private fun setAnimation(viewToAnimate: View, position: Int, duration: Long) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.slide_animation)
            animation.duration = duration
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }
}
