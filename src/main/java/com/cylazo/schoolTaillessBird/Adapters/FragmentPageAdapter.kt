/*
 * Supplies three fixed dossier pages to a pager: writing, meaning and history at positions 0, 1
 * and 2. The caller creates the fragments and passes them in, so getItem returns those same
 * instances instead of building new ones. getPageTitle uses the same position order for the tab
 * labels.
 */
package com.cylazo.schoolTaillessBird.Adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cylazo.schoolTaillessBird.Fragments.DossierHistoryFragment
import com.cylazo.schoolTaillessBird.Fragments.DossierMeansFragment
import com.cylazo.schoolTaillessBird.Fragments.DossierWriteFragment
import com.cylazo.schoolTaillessBird.R

class FragmentPageAdapter(
    val context: Context,
    fm: FragmentManager,
    val writeFragment: DossierWriteFragment,
    val meansFragment: DossierMeansFragment,
    val historyFragment: DossierHistoryFragment
)
    : FragmentPagerAdapter(fm){

    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0 -> context.getString(R.string.dossier_activity_writing)
            1 -> context.getString(R.string.dossier_activity_meaning)
            2 -> context.getString(R.string.dossier_activity_history)
            else -> super.getPageTitle(position)
        }
    }

    /**
     * Positions outside 0..2 fall back to the writing fragment; getCount returning 3 keeps the
     * pager from asking for them.
     */
    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> writeFragment
            1 -> meansFragment
            2 -> historyFragment
            else -> writeFragment
        }
    }

    override fun getCount(): Int {
        return 3;
    }
}
