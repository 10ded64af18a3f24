/*
 * Holds a user's profile and six per-level integer lists; every parameter has a default (false,
 * empty string or empty list), so the class also gets a no-argument constructor.
 */
package com.cylazo.schoolTaillessBird.Models

data class UserFromFirebase(
    var isBoughtSubscription:Boolean = false,
    var name : String = "",
    var phone : String = "",
    var learnedArrayForLevel_1 : ArrayList<Int> = ArrayList<Int>(),
    var learnedArrayForLevel_2 : ArrayList<Int> = ArrayList<Int>(),
    var learnedArrayForLevel_3 : ArrayList<Int> = ArrayList<Int>(),
    var learnedArrayForLevel_4 : ArrayList<Int> = ArrayList<Int>(),
    var learnedArrayForLevel_5 : ArrayList<Int> = ArrayList<Int>(),
    var learnedArrayForLevel_6 : ArrayList<Int> = ArrayList<Int>()
)
