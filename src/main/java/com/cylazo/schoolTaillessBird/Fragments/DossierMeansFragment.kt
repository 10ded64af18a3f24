/*
 * Shows the dossier meanings page by inflating its layout and filling five text views from string
 * arguments under fixed keys.
 */
package com.cylazo.schoolTaillessBird.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cylazo.schoolTaillessBird.R

class DossierMeansFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dossier_means_fragment, container, false)
    }

    /**
     * This runs after onCreateView, so the inflated views exist for findViewById. arguments!!
     * throws if no Bundle was set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // DossierActivity hands every value in the arguments Bundle.
        view.findViewById<TextView>(R.id.meansAdditionalValueTextView).text = arguments!!.getString("additionalValue")
        view.findViewById<TextView>(R.id.meansReadingONUTextView).text = arguments!!.getString("readingONU")
        view.findViewById<TextView>(R.id.meansReadingKUNUTextView).text = arguments!!.getString("readingKUNU")
        view.findViewById<TextView>(R.id.meansKeyTextView).text = arguments!!.getString("hieroglyphKey")
        // A key the Bundle lacks reads as null, and the TextView then shows empty text.
        view.findViewById<TextView>(R.id.meansFrequencyTextView).text = arguments!!.getString("textFrequency")
    }
}
