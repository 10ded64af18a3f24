/*
 * Robolectric tests that drive the app through its real launch path via AppDriver and check the
 * lesson screens in turn: the level list, a level's sectioned grid, a hieroglyph page and the
 * remember page. LessonSteps holds the moves and queries shared with LessonRulesTest. Each test
 * starts a fresh app and uses waitFor for anything that loads asynchronously. Most checks read the
 * started Intent from the Robolectric shadow instead of launching it.
 */
package com.cylazo.schoolTaillessBird

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.cylazo.schoolTaillessBird.Activities.DossierActivity
import com.cylazo.schoolTaillessBird.Activities.HieroglyphActivity
import com.cylazo.schoolTaillessBird.Activities.RememberActivity
import com.cylazo.schoolTaillessBird.Activities.SectionedActivity
import com.cylazo.schoolTaillessBird.Activities.TestingSectionedActivity
import com.cylazo.schoolTaillessBird.AppDriver.app
import com.cylazo.schoolTaillessBird.AppDriver.changeUser
import com.cylazo.schoolTaillessBird.AppDriver.follow
import com.cylazo.schoolTaillessBird.AppDriver.start
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import com.cylazo.schoolTaillessBird.AppDriver.tap
import com.cylazo.schoolTaillessBird.AppDriver.user
import com.cylazo.schoolTaillessBird.AppDriver.waitFor
import com.cylazo.schoolTaillessBird.Models.HieroglyphInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Steps shared by the lesson tests (jobs 2 to 5 and their rules). */
internal object LessonSteps {
    /**
     * This waits until user 1 reads as unsubscribed, the state the lock and pop-up checks rely on.
     * user() throws if user 1 is not stored, which ends the wait with an error rather than a
     * timeout.
     */
    fun unpaidApp(): MainActivity = startApp().also { waitFor("the billing check") { !user().isBoughtSubscription } }

    /**
     * RecyclerView binds only rows near the viewport, so the row is scrolled to and its holder
     * awaited. The view returned belongs to a recycled holder and can be rebound after later
     * scrolls.
     */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the first level's card with "learn" selected and waits for its hieroglyphs. */
    fun openLevel1(main: MainActivity): SectionedActivity {
        // Row 0 is level 1. The tap only records the started Intent, and follow then creates the
        // SectionedActivity.
        tap(row(main.findViewById(R.id.mainRecyclerView), 0))
        return follow<SectionedActivity>(main).also { loaded(it) }
    }

    /**
     * A set adapter is taken as the sign that the level's data has arrived.
     */
    fun loaded(sec: SectionedActivity): RecyclerView = sec.findViewById<RecyclerView>(R.id.sectionedRecView)
        .also { list -> waitFor("the level's hieroglyphs") { list.adapter != null } }

    /** The cell of hieroglyph [id] of level 1 (each section of 20 has its header before it). */
    fun cell(sec: SectionedActivity, id: Int) = row(loaded(sec), id + (id - 1) / 20)

    /**
     * For a locked id nothing is started, so follow fails its "no activity was started" assertion.
     */
    fun hieroglyph(sec: SectionedActivity, id: Int): HieroglyphActivity {
        tap(cell(sec, id))
        return follow(sec)
    }

    fun toolbar(a: Activity) = a.findViewById<TextView>(R.id.lessonTitle).text.toString()
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun locked(cell: View) = cell.findViewById<View>(R.id.sectionedLockImageView).visibility == View.VISIBLE
    /**
     * Learned cells are painted #A9A9A9, and comparing the card's default background colour tells
     * them apart from the others.
     */
    fun grey(cell: View) = cell.findViewById<CardView>(R.id.sectionedCardView).cardBackgroundColor.defaultColor == Color.parseColor("#A9A9A9")
    fun chainShown(h: HieroglyphActivity) = h.findViewById<View>(R.id.logicalChainContainer).visibility == View.VISIBLE

    /** Whether a subscription pop-up is showing; dismisses it so the next one can be told apart. */
    fun popUpShown(): Boolean {
        // latestPopupWindow still returns a pop-up after it is dismissed, so it is dismissed here.
        // A later call then reads false unless a new pop-up has appeared.
        val popUp = shadowOf(app).latestPopupWindow ?: return false
        return popUp.isShowing.also { popUp.dismiss() }
    }

    /**
     * nextStartedActivity takes the Intent off the shadow's queue, so each call gives the next
     * one, or null once none is left.
     */
    fun started(a: Activity) = shadowOf(a).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
class LessonJobsTest {

    // Job 2: six level cards; "learn" opens SectionedActivity, "test" TestingSectionedActivity; brilliant icon: pop-up.
    @Test
    fun levelsOpenLearnOrTestOfTappedLevel() {
        val main = LessonSteps.unpaidApp()
        val list = main.findViewById<RecyclerView>(R.id.mainRecyclerView)
        // There are six cards, one per level.
        assertEquals(6, list.adapter!!.itemCount)
        val card = LessonSteps.row(list, 0)
        assertEquals(main.getString(R.string.main_activity_first_level), card.findViewById<TextView>(R.id.mainTextView).text)
        assertTrue(card.findViewById<ImageView>(R.id.mainImageView).drawable != null)

        tap(card)
        LessonSteps.started(main).let {
            assertEquals(SectionedActivity::class.java.name, it.component!!.className)
            // Levels are 1-based: row 0 sends HieroglyphLevel 1 and row 2 sends 3.
            assertEquals(1, it.getIntExtra("HieroglyphLevel", 0))
        }
        // Child 1 of the segmented group selects the test mode, so the next card tap opens
        // TestingSectionedActivity.
        tap(main.findViewById<SegmentedButtonGroup>(R.id.mainSegmentedButton).getChildAt(1))
        tap(LessonSteps.row(list, 2))
        LessonSteps.started(main).let {
            assertEquals(TestingSectionedActivity::class.java.name, it.component!!.className)
            assertEquals(3, it.getIntExtra("HieroglyphLevel", 0))
        }
        tap(main.findViewById(R.id.brilliantImage))
        assertTrue(LessonSteps.popUpShown())
    }

    // Job 3: header, grey learned, locks, info toast, item opens HieroglyphActivity; scroll kept over Back from it; Back.
    @Test
    fun levelShowsSectionLocksAndKeepsScroll() {
        val main = LessonSteps.unpaidApp()
        // Hieroglyph 2 is marked learned before the level opens, so its cell draws grey while cell
        // 1 does not.
        changeUser { learnedArrayForLevel_1!!.add(2) }
        val sec = LessonSteps.openLevel1(main)
        assertEquals("Level 1", LessonSteps.toolbar(sec))
        val list = LessonSteps.loaded(sec)
        // Row 0 is the first section's header rather than a hieroglyph.
        assertEquals("1 - 20", LessonSteps.row(list, 0).findViewById<TextView>(R.id.section_text).text)
        assertTrue(LessonSteps.grey(LessonSteps.cell(sec, 2)) && !LessonSteps.grey(LessonSteps.cell(sec, 1)))
        tap(sec.findViewById(R.id.infoButton))
        assertEquals(sec.getString(R.string.sectioned_activity_toast), ShadowToast.getTextOfLatestToast())
        // Id 10 lies beyond the free items, so tapping it shows the pop-up instead of starting a
        // screen.
        LessonSteps.cell(sec, 10).let { assertTrue(LessonSteps.locked(it)); tap(it) }
        assertTrue(LessonSteps.popUpShown())

        list.scrollToPosition(0)
        list.fling(0, 20000)
        // The wait needs the fling to be both idle and at the bottom before a hieroglyph is
        // opened, so that the scroll position is known.
        waitFor("the fling") { list.scrollState == RecyclerView.SCROLL_STATE_IDLE && !list.canScrollVertically(1) }
        val hieroglyph = LessonSteps.hieroglyph(sec, 2)
        // CurrentItem is zero-based, so hieroglyph 2 is index 1 of the 80-item ItemList.
        assertEquals(1, hieroglyph.intent.getIntExtra("CurrentItem", -1))
        assertEquals(80, hieroglyph.intent.getParcelableArrayListExtra<HieroglyphInfo>("ItemList")!!.size)
        hieroglyph.onBackPressed()
        // Back starts SectionedActivity anew, so follow creates a new instance whose list must
        // return to the old position.
        val again = follow<SectionedActivity>(hieroglyph)
        val restored = LessonSteps.loaded(again)
        waitFor("the restored list") { restored.childCount > 0 }
        // The grid has 84 rows (80 cells plus 4 headers), so 83 is the last row, which shows the
        // list came back scrolled to the bottom.
        assertEquals(83, (restored.layoutManager as GridLayoutManager).findLastCompletelyVisibleItemPosition())

        tap(again.findViewById(R.id.backButton))
        assertTrue(again.isFinishing)
    }

    /** The rows of the window that view [id] of [a] covers. */
    private fun rows(a: Activity, id: Int): IntRange {
        // getLocationInWindow fills in x and then y. The range ends before y plus height, so two
        // views that only touch do not intersect.
        val view = a.findViewById<View>(id)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return at[1] until at[1] + view.height
    }

    // Job 4: title, image, toolbar number, chain shown per item, arrows, remember and dossier, Back to the level.
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun hieroglyphShowsItemAndMovesWithArrows() {
        val sec = LessonSteps.openLevel1(LessonSteps.unpaidApp())
        val h = LessonSteps.hieroglyph(sec, 2)
        assertEquals("two", LessonSteps.text(h, R.id.hieroglyphTitleTextView))
        assertEquals("Hieroglyph 2", LessonSteps.toolbar(h))
        waitFor("the picture") { h.findViewById<ImageView>(R.id.hieroglyphImageView).drawable != null }
        // Hieroglyph 2 shows no logical chain, while hieroglyph 3 does.
        assertTrue(!LessonSteps.chainShown(h))

        tap(h.findViewById(R.id.hieroglyphRightButtonCardView))
        assertEquals("three", LessonSteps.text(h, R.id.hieroglyphTitleTextView))
        assertEquals("Hieroglyph 3", LessonSteps.toolbar(h))
        assertTrue(LessonSteps.chainShown(h))
        val blockRules = (h.findViewById<View>(R.id.hieroglyphButtonBlock).layoutParams as RelativeLayout.LayoutParams).rules
        // While the chain shows, the button block is anchored below the toolbar.
        assertEquals(R.id.toolbarMain, blockRules[RelativeLayout.BELOW])
        waitFor("the chain picture") { h.findViewById<ImageView>(R.id.logicalChainImageView).drawable != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the block's 350 ms move
        for (button in listOf(R.id.hieroglyphLeftButtonCardView, R.id.hieroglyphFolderButton, R.id.hieroglyphRightButtonCardView))
            for (view in listOf(R.id.hieroglyphCardView, R.id.hieroglyphTitleTextView, R.id.logicalChainContainer, R.id.rememberCardView))
                // None of the three buttons may share a window row with the card, title, chain or
                // remember card once the block has moved.
                assertTrue(rows(h, button).intersect(rows(h, view)).isEmpty())

        tap(h.findViewById(R.id.rememberCardView))
        LessonSteps.started(h).let {
            assertEquals(RememberActivity::class.java.name, it.component!!.className)
            // primaryValue carries the title of the item now shown, which is item 3 after the
            // right arrow.
            assertEquals("three", it.getStringExtra("primaryValue"))
        }
        tap(h.findViewById(R.id.hieroglyphLeftButtonCardView))
        assertEquals("Hieroglyph 2", LessonSteps.toolbar(h))
        assertTrue(!LessonSteps.chainShown(h))
        tap(h.findViewById(R.id.hieroglyphFolderButton))
        LessonSteps.started(h).let {
            assertEquals(DossierActivity::class.java.name, it.component!!.className)
            // The dossier receives the 1-based id of the item now shown, which is 2 after the left
            // arrow.
            assertEquals(2, it.getIntExtra("hieroglyphID", 0))
        }
        // Back from a hieroglyph starts SectionedActivity for the same level.
        tap(h.findViewById(R.id.backButton))
        LessonSteps.started(h).let {
            assertEquals(SectionedActivity::class.java.name, it.component!!.className)
            assertEquals(1, it.getIntExtra("HieroglyphLevel", 0))
        }
    }

    // Job 5: picture, mnemonic text and primary value; the back icon and its card go back.
    @Test
    fun rememberShowsMnemonicAndGoesBack() {
        val h = LessonSteps.hieroglyph(LessonSteps.openLevel1(LessonSteps.unpaidApp()), 3)
        tap(h.findViewById(R.id.rememberCardView))
        val intent = LessonSteps.started(h)
        // The Intent is started by hand so the same Intent can start a second RememberActivity
        // later.
        val remember = start<RememberActivity>(intent)
        assertEquals("three", LessonSteps.text(remember, R.id.rememberTitle))
        assertEquals("三 looks like three.", LessonSteps.text(remember, R.id.rememberTextView))
        waitFor("the pictures") {
            listOf(R.id.rememberImageViewMain, R.id.rememberImageView).all { remember.findViewById<ImageView>(it).drawable != null }
        }
        tap(remember.findViewById(R.id.backButton))
        assertTrue(remember.isFinishing)
        // The second instance checks the other back control, the card around the icon.
        val second = start<RememberActivity>(intent)
        tap(second.findViewById(R.id.backButtonCardView))
        assertTrue(second.isFinishing)
    }
}
