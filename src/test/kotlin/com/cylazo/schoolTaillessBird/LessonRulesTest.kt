/*
 * Robolectric tests for the rules behind the lesson screens: which cells lock for unpaid and paid
 * users, how items split into sections, where the hieroglyph arrows stop, and how loading screens
 * recover from no network or a failed download. Paid.subscribe adds a purchase before startApp,
 * and the @After hook clears it. Tests reuse LessonSteps and AppDriver. The last test rewrites the
 * served JSON files and restores them in a finally block.
 */
package com.cylazo.schoolTaillessBird

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Paid
import com.cylazo.schoolTaillessBird.Activities.HieroglyphActivity
import com.cylazo.schoolTaillessBird.Activities.SectionedActivity
import com.cylazo.schoolTaillessBird.Activities.TestingSectionedActivity
import com.cylazo.schoolTaillessBird.AppDriver.app
import com.cylazo.schoolTaillessBird.AppDriver.changeUser
import com.cylazo.schoolTaillessBird.AppDriver.start
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import com.cylazo.schoolTaillessBird.AppDriver.tap
import com.cylazo.schoolTaillessBird.AppDriver.waitFor
import com.cylazo.schoolTaillessBird.LessonSteps.cell
import com.cylazo.schoolTaillessBird.LessonSteps.chainShown
import com.cylazo.schoolTaillessBird.LessonSteps.grey
import com.cylazo.schoolTaillessBird.LessonSteps.hieroglyph
import com.cylazo.schoolTaillessBird.LessonSteps.locked
import com.cylazo.schoolTaillessBird.LessonSteps.openLevel1
import com.cylazo.schoolTaillessBird.LessonSteps.popUpShown
import com.cylazo.schoolTaillessBird.LessonSteps.started
import com.cylazo.schoolTaillessBird.LessonSteps.toolbar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LessonRulesTest {

    @After
    fun unpay() = Paid.unpaid()

    /** Taps cell [id]: asserts it opens HieroglyphActivity at its index, or else the pop-up. */
    private fun tapOpens(sec: SectionedActivity, id: Int, opens: Boolean) {
        tap(cell(sec, id))
        val next = started(sec)
        assertEquals("id $id", opens, next != null)
        // CurrentItem is zero-based, so id 5 opens at index 4.
        if (opens) assertEquals(id - 1, next!!.getIntExtra("CurrentItem", -1))
        // Exactly one outcome must occur: either a started screen or a pop-up.
        assertEquals("id $id", !opens, popUpShown())
    }

    // SectionAdapter: level 1's 80 items give four sections of 20 in four columns; unpaid: locks from id 9; learned grey.
    @Test
    fun sectionsOfTwentyLockFromId9ForUnpaid() {
        val main = LessonSteps.unpaidApp()
        // Id 3 is learned within the free range, and id 21 is learned but lies in the second
        // section.
        changeUser { learnedArrayForLevel_1!!.addAll(listOf(3, 21)) }
        val sec = openLevel1(main)
        val list = LessonSteps.loaded(sec)
        val grid = list.layoutManager as GridLayoutManager
        // 80 items plus one header per section of 20 gives 84 rows.
        assertEquals(84, list.adapter!!.itemCount)
        assertEquals(listOf("1 - 20", "21 - 40", "41 - 60", "61 - 80"),
            (0..3).map { LessonSteps.row(list, it * 21).findViewById<TextView>(R.id.section_text).text })
        assertEquals(4, grid.spanCount)
        // A header spans all 4 columns and a cell spans one. Row r is a header when r % 21 == 0,
        // for example row 42.
        assertEquals((0..83).map { if (it % 21 == 0) 4 else 1 }, (0..83).map { grid.spanSizeLookup.getSpanSize(it) })
        for (id in 1..25) {
            // Ids 1 to 8 are open to an unpaid user, and from 9 on they lock. Id 21 shows that
            // being learned does not unlock it: it is locked and not grey.
            assertEquals("id $id", id >= 9, locked(cell(sec, id)))
            assertEquals("id $id", id == 3, grey(cell(sec, id)))
            tapOpens(sec, id, id < 9)
        }
    }

    // SectionAdapter: a paid user has no locks; learned items grey; every item opens HieroglyphActivity;
    // a short last chunk joins the section before it (level 5: 185 items, 9 sections, the last 801 - 825).
    @Test
    fun paidSectionHasNoLocks() {
        // The purchase is added before startApp so it is in place from the first screen.
        Paid.subscribe()
        val main = startApp()
        changeUser { learnedArrayForLevel_1!!.add(21) }
        val sec = openLevel1(main)
        // Id 9 would lock for an unpaid user, 21 is the learned one, and 80 is the last.
        for (id in listOf(1, 9, 20, 21, 80)) {
            assertFalse("id $id", locked(cell(sec, id)))
            assertEquals("id $id", id == 21, grey(cell(sec, id)))
            tapOpens(sec, id, true)
        }
        val level5 = start<SectionedActivity>(Intent(main, SectionedActivity::class.java).putExtra("HieroglyphLevel", 5))
        val list = LessonSteps.loaded(level5)
        // Level 5 has 185 items: 9 sections of 20 would hold 180, the 5 left over join the ninth,
        // and that gives 9 headers and 194 rows.
        assertEquals(185 + 9, list.adapter!!.itemCount)
        // The ninth header follows 8 sections of 21 rows each, so it sits at row 168. Its range
        // spans 25 ids, 801 to 825.
        assertEquals("801 - 825", LessonSteps.row(list, 168).findViewById<TextView>(R.id.section_text).text)
        // Row 193 is the last of 194 rows, which is item 185, whose CurrentItem is 184.
        assertFalse(locked(LessonSteps.row(list, 193)))
        tap(LessonSteps.row(list, 193))
        assertEquals(184, started(level5).getIntExtra("CurrentItem", -1))
    }

    private fun arrow(h: HieroglyphActivity, right: Boolean) =
        tap(h.findViewById(if (right) R.id.hieroglyphRightButtonCardView else R.id.hieroglyphLeftButtonCardView))

    // HieroglyphActivity: unpaid right arrow to an unlearned id >= 9 is refused with the pop-up, a learned one allowed; left end.
    @Test
    fun unpaidArrowsStopBeforeUnlearnedId9() {
        val sec = openLevel1(LessonSteps.unpaidApp())
        // Id 8 is the last free item, so its right arrow leads to the unlearned id 9.
        var h = hieroglyph(sec, 8)
        arrow(h, true)
        assertTrue(popUpShown())
        assertEquals("Hieroglyph 8", toolbar(h))
        assertEquals("eight", LessonSteps.text(h, R.id.hieroglyphTitleTextView))

        changeUser { learnedArrayForLevel_1!!.add(9) }
        // The hieroglyph is reopened from the level after id 9 is marked learned.
        h = hieroglyph(sec, 8)
        assertFalse(chainShown(h))
        arrow(h, true)
        assertFalse(popUpShown())
        assertEquals("Hieroglyph 9", toolbar(h))
        assertTrue(chainShown(h))
        // From the learned id 9, the next id, 10, is unlearned and refused.
        arrow(h, true)
        assertTrue(popUpShown())
        assertEquals("Hieroglyph 9", toolbar(h))
        // Eight steps left go from 9 to 1, and one more step at the first item stays put without a
        // pop-up.
        repeat(8) { arrow(h, false) }
        assertEquals("Hieroglyph 1", toolbar(h))
        assertFalse(chainShown(h))
        arrow(h, false)
        assertEquals("Hieroglyph 1", toolbar(h))
        assertEquals("one", LessonSteps.text(h, R.id.hieroglyphTitleTextView))
        assertFalse(popUpShown())
    }

    // HieroglyphActivity: a paid user moves freely; the right arrow at the last item does nothing.
    @Test
    fun paidArrowsMoveFreelyToTheEnd() {
        Paid.subscribe()
        val h = hieroglyph(openLevel1(startApp()), 63)
        // From item 63, 17 steps right reach item 80 (63 + 17), the last item of level 1.
        repeat(17) { arrow(h, true) }
        assertFalse(popUpShown())
        assertEquals("Hieroglyph 80", toolbar(h))
        arrow(h, true)
        assertEquals("Hieroglyph 80", toolbar(h))
        assertEquals("five", LessonSteps.text(h, R.id.hieroglyphTitleTextView))
        assertFalse(popUpShown())
    }

    // MainActivity, SectionedActivity, TestingSectionedActivity: offline dialog; retry offline: a fresh one; online: loads.
    @Test
    fun offlineDialogsRetryUntilOnline() {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // The online network info is kept for restoring later. A null active network reads as
        // offline to Connector.isConnectedToNetwork.
        network.setActiveNetworkInfo(null)
        val main = startApp()
        // A tap while offline must replace the dialog with a fresh one. After going online, a tap
        // loads the content and closes the dialog. The network then drops again for the next
        // screen.
        fun retry(loaded: () -> Boolean) {
            val first = ShadowDialog.getLatestDialog()
            assertTrue(first.isShowing)
            assertEquals(app.getString(R.string.internet_alert_title), first.findViewById<TextView>(R.id.customDialogTitle).text)
            tap(first.findViewById(R.id.customDialogButton))
            val second: Dialog = ShadowDialog.getLatestDialog()
            assertNotSame(first, second)
            assertTrue(second.isShowing && !first.isShowing)
            network.setActiveNetworkInfo(online)
            tap(second.findViewById(R.id.customDialogButton))
            waitFor("the content") { loaded() }
            assertFalse(second.isShowing)
            network.setActiveNetworkInfo(null)
        }
        fun list(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter

        // While offline, the main list has no adapter.
        assertNull(list(main, R.id.mainRecyclerView))
        retry { list(main, R.id.mainRecyclerView)?.itemCount == 6 }
        val sec = start<SectionedActivity>(Intent(main, SectionedActivity::class.java).putExtra("HieroglyphLevel", 1))
        assertNull(list(sec, R.id.sectionedRecView))
        // 84 rows are expected: 80 items and 4 headers.
        retry { list(sec, R.id.sectionedRecView)?.itemCount == 84 }
        val tests = start<TestingSectionedActivity>(Intent(main, TestingSectionedActivity::class.java).putExtra("HieroglyphLevel", 1))
        assertNull(list(tests, R.id.testRecView))
        // Only a non-empty test list is required here, not a fixed count.
        retry { (list(tests, R.id.testRecView)?.itemCount ?: 0) > 0 }
    }

    // SectionedActivity, TestingSectionedActivity: an error status or an unreadable answer offers the retry dialog,
    // and nothing of it stays; a level's list shorter than 20 forms one section of lessons and one group test.
    @Test
    fun failedDownloadsOfferRetryAndShortListsShowWhole() {
        val main = startApp()
        // This path is resolved against the working directory, and removing a file in it makes the
        // download fail with a 404.
        val served = File("target/content-server/www/resources/schoolTaillessBird/dataJSON/en")
        for ((name, screen, list) in listOf(Triple("en_hieroglyphsLevel-1.json", SectionedActivity::class.java, R.id.sectionedRecView),
                Triple("en_hieroglyphsTestLevel-1.json", TestingSectionedActivity::class.java, R.id.testRecView))) {
            val file = File(served, name)
            // The seed is kept so that finally can write it back even after a failed assertion.
            val seed = file.readText()
            val all = JSONArray(seed)
            // first(n) builds a new array from the first n seed entries.
            fun first(n: Int) = JSONArray((0 until n).map { all.get(it) })
            try {
                file.delete()
                val a = start<Activity>(Intent(main, screen).putExtra("HieroglyphLevel", 1))
                waitFor("the retry dialog after a 404") { ShadowDialog.getLatestDialog()?.isShowing == true }
                val failed = ShadowDialog.getLatestDialog()
                // 21 whole entries, then one that lacks its keys.
                file.writeText(first(21).put(JSONObject().put("hieroglyphID", 22)).toString())
                tap(failed.findViewById(R.id.customDialogButton))
                // The new dialog must be a different object from the 404 dialog and must be
                // showing.
                waitFor("the retry dialog after unreadable JSON") { ShadowDialog.getLatestDialog().let { it !== failed && it.isShowing } }
                // 19 entries are fewer than one section of 20.
                file.writeText(first(19).toString())
                tap(ShadowDialog.getLatestDialog().findViewById(R.id.customDialogButton))
                waitFor("the short list") { a.findViewById<RecyclerView>(list).adapter != null }
                val shown = a.findViewById<RecyclerView>(list)
                if (screen == SectionedActivity::class.java) {
                    // 19 items plus one header gives 20 rows, and the header is labelled 1 - 19.
                    assertEquals(20, shown.adapter!!.itemCount)
                    assertEquals("1 - 19", LessonSteps.row(shown, 0).findViewById<TextView>(R.id.section_text).text)
                } else {
                    assertEquals(4, shown.adapter!!.itemCount)
                }
            } finally {
                // The seed is restored whatever the outcome, so that later tests and the other
                // screen read the full file.
                file.writeText(seed)
            }
        }
    }
}
