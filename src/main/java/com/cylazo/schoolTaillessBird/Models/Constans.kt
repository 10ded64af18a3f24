/*
 * Holds shared string constants: keys for six levels, the Play license key and the subscription
 * product ID.
 */
package com.cylazo.schoolTaillessBird.Models

object Constans {
    const val KEY_LEVEL_1 = "LEVEL_1"
    const val KEY_LEVEL_2 = "LEVEL_2"
    const val KEY_LEVEL_3 = "LEVEL_3"
    const val KEY_LEVEL_4 = "LEVEL_4"
    const val KEY_LEVEL_5 = "LEVEL_5"
    const val KEY_LEVEL_6 = "LEVEL_6"


    const val PLAY_LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY"
    const val SUBS_ID = "com.cylazo.school_tailless_bird.subscription_month"

}
