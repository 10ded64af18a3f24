/*
 * Carries one test item between screens as a Parcelable. writeToParcel flattens the fields in a
 * fixed order, and the Parcel constructor, reached through the CREATOR companion, reads them back
 * in exactly that order. The four lists are typed lists of readingONU, since Meaning and Key are
 * aliases of it, so every element must itself be Parcelable. Reordering a write without the
 * matching read corrupts every field after it.
 */
package com.cylazo.schoolTaillessBird.Models

import android.os.Parcel
import android.os.Parcelable

/**
 * One test item: the hieroglyph and its four groups of four variants. TestingActivity sets
 * examination when the item is answered right.
 */
class HieroglyphTest(val hieroglyphID: Int,
                     val hieroglyph: String,
                     val hieroglyphImage: String,
                     var examination: Boolean,
                     val meaning: ArrayList<Meaning>,
                     val readingONU: ArrayList<readingONU>,
                     val readingKUNU: ArrayList<readingKUNU>,
                     val key: ArrayList<Key>
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.createTypedArrayList(Meaning.CREATOR)!!,
        parcel.createTypedArrayList(com.cylazo.schoolTaillessBird.Models.readingONU.CREATOR)!!,
        parcel.createTypedArrayList(com.cylazo.schoolTaillessBird.Models.readingKUNU.CREATOR)!!,
        parcel.createTypedArrayList(Key.CREATOR)!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(hieroglyphID)
        parcel.writeString(hieroglyph)
        parcel.writeString(hieroglyphImage)
        // The Boolean travels as an int (1 for true, 0 for false) and is read back as != 0.
        parcel.writeInt(if (examination) 1 else 0)
        // writeTypedList writes a count and then each element, and createTypedArrayList on the
        // reading side expects the same layout.
        parcel.writeTypedList(meaning)
        parcel.writeTypedList(readingONU)
        parcel.writeTypedList(readingKUNU)
        parcel.writeTypedList(key)
    }

    override fun describeContents(): Int {
        // A return of 0 declares that the parcel holds no file descriptors.
        return 0
    }

    /**
     * Android looks for a static field named CREATOR to rebuild instances from a Parcel, and the
     * companion's name provides it.
     */
    companion object CREATOR : Parcelable.Creator<HieroglyphTest> {
        override fun createFromParcel(parcel: Parcel): HieroglyphTest {
            return HieroglyphTest(parcel)
        }

        override fun newArray(size: Int): Array<HieroglyphTest?> {
            return arrayOfNulls(size)
        }
    }
}
