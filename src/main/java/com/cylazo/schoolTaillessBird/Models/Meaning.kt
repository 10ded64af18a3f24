package com.cylazo.schoolTaillessBird.Models

import android.os.Parcel
import android.os.Parcelable

class Meaning(var text: String,
          var correctAnswer: Boolean,
          var checked: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the reads in createFromParcel: text, correctAnswer, then checked,
     * with booleans as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeInt(if (correctAnswer) 1 else 0)
        parcel.writeInt(if (checked) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Meaning> = Creator()
    }

    class Creator : Parcelable.Creator<Meaning> {
        override fun createFromParcel(`in`: Parcel): Meaning {
            return Meaning(`in`.readString(),
                `in`.readInt() != 0,
                `in`.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Meaning?> {
            return arrayOfNulls(size)
        }
    }
}
