/*
 * Carries one hieroglyph's data, including its ID, level, values, memory aids, image and animation
 * sources, history and writing description, as a Parcelable so it can travel in a Bundle or
 * Intent. The Parcel constructor and writeToParcel must keep exactly the same field order: two
 * nullable ints, each behind a presence flag, then fifteen strings. CREATOR rebuilds instances
 * through that constructor.
 */
package com.cylazo.schoolTaillessBird.Models

import android.os.Parcel
import android.os.Parcelable

data class HieroglyphInfo (val hieroglyphID:Int?, val hieroglyphLevel:Int?, val hieroglyph:String?,
                      val primaryValue:String?, val additionalValue:String?, val memorizingHieroglyph:String?,
                      val imageToRemember:String?, val logicalChain:String?, val hieroglyphImage:String?,
                      val hieroglyphHistory:String?, val descriptionForHistory:String?, val animationWriting:String?,
                      val descriptionOfWriting:String?, val  textFrequency:String?, val hieroglyphKey:String?,
                            val readingONU:String?, val readingKUNU:String?) : Parcelable {

    // Nullable ints are preceded by a presence flag (1 = value follows, 0 = null)
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    /**
     * Writes fields in the same order the Parcel constructor reads them. For example, a null level
     * is written as a single 0 with no value, so the next read is the first string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For example, hieroglyphID = 42 writes 1 and then 42, while a null ID writes only 0.
        if (hieroglyphID != null) {
            parcel.writeInt(1)
            parcel.writeInt(hieroglyphID)
        } else parcel.writeInt(0)
        if (hieroglyphLevel != null) {
            parcel.writeInt(1)
            parcel.writeInt(hieroglyphLevel)
        } else parcel.writeInt(0)

        // Strings need no presence flag because Parcel.writeString records null itself.
        parcel.writeString(hieroglyph)
        parcel.writeString(primaryValue)
        parcel.writeString(additionalValue)
        parcel.writeString(memorizingHieroglyph)
        parcel.writeString(imageToRemember)
        parcel.writeString(logicalChain)
        parcel.writeString(hieroglyphImage)
        parcel.writeString(hieroglyphHistory)
        parcel.writeString(descriptionForHistory)
        parcel.writeString(animationWriting)
        parcel.writeString(descriptionOfWriting)
        parcel.writeString(textFrequency)
        parcel.writeString(hieroglyphKey)
        parcel.writeString(readingONU)
        parcel.writeString(readingKUNU)
    }

    /**
     * Returns 0 because the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR field to rebuild instances when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<HieroglyphInfo> {
        override fun createFromParcel(parcel: Parcel): HieroglyphInfo {
            return HieroglyphInfo(parcel)
        }

        override fun newArray(size: Int): Array<HieroglyphInfo?> {
            return arrayOfNulls(size)
        }
    }


}
