/*
 * Stores the app user in Realm: a primary-key id, a subscription flag, contact strings, and one
 * list of learned hieroglyph ids per level, six levels in all.
 */
package com.cylazo.schoolTaillessBird.Models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm model classes must be open so that Realm can generate its proxy subclass.
 */
open class User : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var isBoughtSubscription: Boolean = false
    var name: String? = ""
    var phone: String? = ""
    /**
     * Changes to these lists must happen inside a Realm write transaction, as AppDriver.changeUser
     * does.
     */
    var learnedArrayForLevel_1: RealmList<Int>? = RealmList()
    var learnedArrayForLevel_2: RealmList<Int>? = RealmList()
    var learnedArrayForLevel_3: RealmList<Int>? = RealmList()
    var learnedArrayForLevel_4: RealmList<Int>? = RealmList()
    var learnedArrayForLevel_5: RealmList<Int>? = RealmList()
    var learnedArrayForLevel_6: RealmList<Int>? = RealmList()
}
