/*
 * Covers the test section: TestingSteps holds the shared user path from the main screen's Test
 * choice into a level's tests, and answers each item by reading the correct variants from the
 * HieroglyphTest list carried in the screen's own intent. TestingJobsTest uses these steps to
 * check the tests list and its subscription pop-up, the item-by-item group test, the result screen
 * with its up navigation, the instructions screen, and the pop-up's price, restore and trial.
 * UpNavigation replaces navigateUpTo only for the test configured with it, and records the intent
 * in a companion field that this test clears first.
 */
package com.cylazo.schoolTaillessBird

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.android.billingclient.api.Paid
import com.cylazo.schoolTaillessBird.Activities.InstructionsActivity
import com.cylazo.schoolTaillessBird.Activities.TestCheckActivity
import com.cylazo.schoolTaillessBird.Activities.TestingActivity
import com.cylazo.schoolTaillessBird.Activities.TestingSectionedActivity
import com.cylazo.schoolTaillessBird.AppDriver.app
import com.cylazo.schoolTaillessBird.AppDriver.changeUser
import com.cylazo.schoolTaillessBird.AppDriver.follow
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import com.cylazo.schoolTaillessBird.AppDriver.tap
import com.cylazo.schoolTaillessBird.AppDriver.user
import com.cylazo.schoolTaillessBird.AppDriver.waitFor
import com.cylazo.schoolTaillessBird.Models.HieroglyphTest
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Screens of the test section reached as the user does: MainActivity's "Test" choice and a level card. */
internal object TestingSteps {
    /**
     * Measures and lays out the list so the holder at position exists before it is read.
     */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Child 1 of the segmented group is the Test choice and row 0 is level 1's card; the tests
     * list fills after the screen starts, so the adapter is waited for.
     */
    fun openTests(main: MainActivity): TestingSectionedActivity {
        tap(main.findViewById<SegmentedButtonGroup>(R.id.mainSegmentedButton).getChildAt(1))
        tap(row(main.findViewById(R.id.mainRecyclerView), 0).findViewById(R.id.itemContainer))
        val tests = follow<TestingSectionedActivity>(main)
        waitFor("the level's tests") { tests.findViewById<RecyclerView>(R.id.testRecView).adapter != null }
        return tests
    }

    /** Taps a row of the tests list (1 to 4: the group tests, 6: the exam). */
    fun tapTest(tests: Activity, position: Int) =
        tap(row(tests.findViewById(R.id.testRecView), position).findViewById(R.id.testingRecViewContainer))

    /** A paying user with ids 1..20 of level 1 learned, in the group test. */
    fun openGroupTest(): TestingActivity {
        Paid.subscribe()
        val main = startApp()
        // Twenty learned ids give the test its twenty items, from "№ 1 of 20" to "№ 20 of 20".
        changeUser { learnedArrayForLevel_1!!.addAll(1..20) }
        val tests = openTests(main)
        // Row 1 is the first group test, just below the header in row 0.
        tapTest(tests, 1)
        return follow(tests)
    }

    /**
     * Builds the view id's name from the group and a 1-based index, so group 1 with index 2 gives
     * testOnuVar3, looked up at run time.
     */
    fun variant(t: Activity, group: Int, index: Int): View = t.findViewById(t.resources.getIdentifier(
        "test" + listOf("Meaning", "Onu", "Kunu", "Key")[group] + "Var" + (index + 1), "id", t.packageName))

    fun title(t: Activity) = t.findViewById<TextView>(R.id.testTitle).text.toString()

    /** Answers the item on screen from the test data, wrong in [wrongGroup] only, and taps Next. */
    fun answer(t: TestingActivity, wrongGroup: Int = -1) {
        // The item comes from the title: "№ 3 of 20" splits to "3", which gives index 2 in
        // testList.
        val item = t.intent.getParcelableArrayListExtra<HieroglyphTest>("testList")!![title(t).split(" ")[1].toInt() - 1]
        // For each of the four groups the index of the correct variant is found; in wrongGroup the
        // next variant, wrapping at 4, is tapped instead, so a correct 3 becomes 0.
        listOf(item.meaning.indexOfFirst { it.correctAnswer }, item.readingONU.indexOfFirst { it.correctAnswer },
            item.readingKUNU.indexOfFirst { it.correctAnswer }, item.key.indexOfFirst { it.correctAnswer })
            .forEachIndexed { g, right -> tap(variant(t, g, if (g == wrongGroup) (right + 1) % 4 else right)) }
        tap(t.findViewById(R.id.nextCardView))
    }

    /**
     * Reads the list the result screen received under TestList and maps each item to its
     * examination flag.
     */
    fun results(intent: Intent) = intent.getParcelableArrayListExtra<HieroglyphTest>("TestList")!!.map { it.examination }
}

@RunWith(RobolectricTestRunner::class)
class TestingJobsTest {

    /** Stands in for the system's handling of navigateUpTo (a no-op under Robolectric): records it and finishes. */
    @Implements(Activity::class)
    class UpNavigation : ShadowActivity() {
        /**
         * RealObject gives the activity this shadow is attached to, so navigateUpTo can finish it.
         */
        @RealObject private lateinit var activity: Activity

        @Implementation
        fun navigateUpTo(upIntent: Intent): Boolean {
            up = upIntent
            activity.finish()
            return true
        }

        /**
         * The field is shared by all instances and keeps its value from one test to the next, so
         * the test that uses the shadow clears it first.
         */
        companion object { var up: Intent? = null }
    }

    @After
    fun tearDown() = Paid.unpaid()

    // Job 8: the level's tests download into a group test and the exam; an unpaid user gets the pop-up.
    @Test
    fun levelTestsShowGroupTestAndExamAndOfferSubscription() {
        // The user here is new and unpaid, so test rows are blocked.
        val tests = TestingSteps.openTests(startApp())
        val list = tests.findViewById<RecyclerView>(R.id.testRecView)
        assertEquals("Level 1", tests.findViewById<TextView>(R.id.lessonTitle).text)
        // Header rows carry section_text and test rows carry testingTitle, so each row is read
        // through whichever of the two it has.
        assertEquals(listOf("Tests", "Test 1", "Test 2", "Test 3", "Test 4", "Exam", "Level exam"), (0 until list.adapter!!.itemCount).map {
            val row = TestingSteps.row(list, it)
            (row.findViewById<TextView>(R.id.section_text) ?: row.findViewById(R.id.testingTitle)).text.toString()
        })

        TestingSteps.tapTest(tests, 1)
        val popUp = shadowOf(app).latestPopupWindow
        assertTrue(popUp.isShowing)
        // Row 6 is the level exam; a blocked tap there opens another pop-up, and neither tap
        // starts a screen.
        TestingSteps.tapTest(tests, 6)
        assertNotSame(popUp, shadowOf(app).latestPopupWindow)
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
        assertNull(shadowOf(tests).nextStartedActivity)
    }

    // Job 9: one item at a time with its four groups; answering all items right ends in the result screen.
    @Test
    fun testShowsItemsOneByOneAndEndsWithResult() {
        val t = TestingSteps.openGroupTest()
        assertEquals("№ 1 of 20", TestingSteps.title(t))
        assertEquals("one", t.findViewById<TextView>(R.id.testTitleMeaningVar1).text)
        assertEquals("ハチ (hachi)", t.findViewById<TextView>(R.id.testTitleOnuVar2).text)

        TestingSteps.answer(t)
        assertEquals("№ 2 of 20", TestingSteps.title(t))
        assertEquals("nine", t.findViewById<TextView>(R.id.testTitleMeaningVar1).text)
        // A right answer moves on to the next item, and the new item shows no mark from the
        // previous answer.
        assertEquals(View.INVISIBLE, t.findViewById<View>(R.id.testImageMeaningVar1).visibility)
        // Eighteen more answers reach item 20, and no screen starts until the last item is
        // answered.
        repeat(18) { TestingSteps.answer(t) }
        assertEquals("№ 20 of 20", TestingSteps.title(t))
        assertNull(shadowOf(t).nextStartedActivity)

        // The twentieth answer starts the result screen with DialogType true and every item marked
        // passed.
        TestingSteps.answer(t)
        val check = follow<TestCheckActivity>(t)
        assertTrue(check.intent.getBooleanExtra("DialogType", false))
        assertEquals(List(20) { true }, TestingSteps.results(check.intent))
        assertEquals("Test passed", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.customDialogTitle).text)
    }

    // Job 10: the result lists the items green/red, its dialog says not passed, the card goes up to the tests.
    @Test
    @Config(shadows = [UpNavigation::class])
    fun resultShowsItemsDialogAndGoesUpToTests() {
        // The companion field keeps its value between tests, so it is cleared before this one
        // runs.
        UpNavigation.up = null
        val t = TestingSteps.openGroupTest()
        TestingSteps.answer(t)
        // The second item is answered wrongly in one group only, which makes it the single failed
        // item out of 20.
        TestingSteps.answer(t, wrongGroup = 2)
        repeat(18) { TestingSteps.answer(t) }
        val check = follow<TestCheckActivity>(t)

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Test not passed", dialog.findViewById<TextView>(R.id.customDialogTitle).text)
        tap(dialog.findViewById(R.id.customDialogButton))
        assertFalse(dialog.isShowing)

        val list = check.findViewById<RecyclerView>(R.id.checkRecyclerView)
        val colors = (0 until list.adapter!!.itemCount).map {
            TestingSteps.row(list, it).findViewById<CardView>(R.id.checkItemColorCardView).cardBackgroundColor.defaultColor
        }
        // Only index 1, the item answered wrongly, gets the first color, and every other row gets
        // the second.
        assertEquals(List(20) { if (it == 1) Color.parseColor("#BC0022") else Color.parseColor("#117243") }, colors)

        tap(check.findViewById(R.id.instructionsButton))
        assertEquals(check.getString(R.string.check_test_info), ShadowToast.getTextOfLatestToast())

        // The card navigates up to the tests of level 1, and the shadow records that intent and
        // finishes the result screen.
        tap(check.findViewById(R.id.checkCardView))
        val up = UpNavigation.up!!
        assertEquals(TestingSectionedActivity::class.java.name, up.component!!.className)
        assertEquals(1, up.getIntExtra("HieroglyphLevel", 0))
        assertTrue(check.isFinishing)
    }

    // Job 11: the info tab opens the instructions text; back does nothing.
    @Test
    fun instructionsShowTextAndIgnoreBack() {
        val main = startApp()
        // The bar's instructionsButton starts InstructionsActivity from the main screen.
        tap(main.findViewById<BottomNavigationView>(R.id.mainNavigationBar).findViewById(R.id.instructionsButton))
        val instructions = follow<InstructionsActivity>(main)
        assertEquals(instructions.getString(R.string.instruction_activity_instruction),
            instructions.findViewById<TextView>(R.id.instrTextView).text.toString())
        assertEquals("Instructions", instructions.findViewById<TextView>(R.id.lessonTitle).text)
        instructions.onBackPressed()
        assertFalse(instructions.isFinishing)
    }

    // Job 15: the pop-up's price, restore, trial (cancelled, then a purchase in the flow) and close.
    @Test
    fun popUpShowsPriceRestoresTrialsAndCloses() {
        val main = startApp()
        // The pop-up is opened only once the billing check has marked the user unpaid.
        waitFor("the billing check") { !user().isBoughtSubscription }
        tap(main.findViewById(R.id.brilliantImage))
        val popUp = shadowOf(app).latestPopupWindow
        val view = popUp.contentView
        assertEquals("Price: $1.99/month", view.findViewById<TextView>(R.id.subscription_price_text).text.toString())

        // Restore with no purchase only shows a toast.
        tap(view.findViewById(R.id.restoreButton))
        assertEquals("You have no active subscription.", ShadowToast.getTextOfLatestToast())
        // A trial with no subscription on the billing side leaves the user unpaid, and both the
        // pop-up and the main screen stay up.
        tap(view.findViewById(R.id.trialContainer))
        assertFalse(user().isBoughtSubscription)
        assertTrue(popUp.isShowing)
        assertFalse(main.isDestroyed)
        tap(view.findViewById(R.id.closeButton))
        assertFalse(popUp.isShowing)

        tap(main.findViewById(R.id.brilliantImage))
        val again = shadowOf(app).latestPopupWindow.contentView
        // Subscribing between opening the pop-up and tapping the trial lets the purchase go
        // through; the user becomes paid and the main screen is destroyed.
        Paid.subscribe()
        tap(again.findViewById(R.id.trialContainer))
        waitFor("the purchase") { user().isBoughtSubscription }
        assertTrue(main.isDestroyed)
    }
}
