/*
 * Shows a hieroglyph's writing animation next to its description. The view is inflated from a
 * layout, and onViewCreated then reads two string arguments. It puts the description into a
 * scrollable text view and has Glide load the animation source into a GIF view. The fragment's
 * arguments bundle must be set before the view is created, because both reads assert it is
 * non-null.
 */
package com.cylazo.schoolTaillessBird.Fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.cylazo.schoolTaillessBird.R

import pl.droidsonroids.gif.GifImageView

class DossierWriteFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dossier_write_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageWriting = view.findViewById<GifImageView>(R.id.writingGifImageView)
        val descriptionWriting = view.findViewById<TextView>(R.id.writingTextView)
        val urlPhotoForWriting = arguments!!.getString("animationWriting")
        val descroptionForWriting = arguments!!.getString("descriptionOfWriting")
        // Lets a long description scroll inside the text view instead of being clipped.
        descriptionWriting.movementMethod = ScrollingMovementMethod()
        descriptionWriting.text = descroptionForWriting
        Glide.with(this).load(urlPhotoForWriting).into(imageWriting)



    }



}
