/*
 * Shows the dossier history page. onCreateView inflates the layout, then onViewCreated fills a
 * scrollable text and a picture from the fragment's arguments and wires the learned button to the
 * host. The arguments Bundle with its "descriptionForHistory" and "hieroglyphHistory" keys must be
 * set before the fragment is attached, and the host must be a DossierActivity.
 */
package com.cylazo.schoolTaillessBird.Fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.cylazo.schoolTaillessBird.Activities.DossierActivity
import com.cylazo.schoolTaillessBird.R
import com.squareup.picasso.Picasso

/**
 * The dossier's last page: the history picture and text, and the button that marks the hieroglyph
 * learned.
 */
class DossierHistoryFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.dossier_history_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val descriptionHistory = view.findViewById<TextView>(R.id.historyTextView)
        // Without a movement method the TextView clips a long history text instead of letting it
        // scroll.
        descriptionHistory.movementMethod = ScrollingMovementMethod()
        // arguments!! throws if the fragment was created without a Bundle.
        descriptionHistory.text = arguments!!.getString("descriptionForHistory")
        // Picasso fetches the image off the main thread and sets it on the ImageView when it
        // arrives, so the picture can appear after the text.
        Picasso.get().load(arguments!!.getString("hieroglyphHistory")).into(view.findViewById<ImageView>(R.id.historyImageView))

        // The cast throws ClassCastException on tap if the fragment sits in any activity other
        // than DossierActivity.
        view.findViewById<CardView>(R.id.historyLearnedButton).setOnClickListener {
            (activity as DossierActivity).addHieroglyphToRealm()
        }
    }
}
