/*
 * Launches the app once and checks its starting state: the local user with id 1, "en" stored as
 * the app language, no subscription after the billing check, six level cards, and a main screen
 * that is not finishing. It then prints the screen title, each card's text and the learn/test
 * choices with the selected index.
 */
package com.cylazo.schoolTaillessBird

import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import com.cylazo.schoolTaillessBird.AppDriver.user
import com.cylazo.schoolTaillessBird.AppDriver.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the start. The README's start command runs this test and prints what MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensMainActivityWithLocalUserAndLanguage() {
        val main = startApp()

        assertEquals(1, user().id)
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(main).getString("APP_LANGUAGE", null))
        // The billing check can finish after startup, so the test waits for the flag instead of
        // reading it once.
        waitFor("the billing check") { !user().isBoughtSubscription }

        val list = main.findViewById<RecyclerView>(R.id.mainRecyclerView)
        // Rows need measuring and layout before their view holders can be found.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val titles = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.mainTextView).text.toString()
        }
        assertEquals(6, titles.size)
        assertFalse(main.isFinishing)

        val choice = main.findViewById<SegmentedButtonGroup>(R.id.mainSegmentedButton)
        println("MainActivity: " + main.findViewById<TextView>(R.id.lessonTitle).text)
        titles.forEach { println("  level card: $it") }
        println("  learn/test choice: " + (0 until choice.childCount).joinToString(" | ") {
            (choice.getChildAt(it) as TextView).text } + " (selected: ${choice.position})")
    }
}
