/*
 * Robolectric tests that drive the app through AppDriver and TestingSteps and check three rules:
 * when a group test or level exam opens, how a running test grades items and ends, and that each
 * MainActivity start writes the billing answer into the user. open() turns a tap on a tests list
 * into either the started Intent or the new toast's text. opened() then checks such an Intent's
 * extras.
 */
package com.cylazo.schoolTaillessBird

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.TranslateAnimation
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Paid
import com.cylazo.schoolTaillessBird.Activities.TestCheckActivity
import com.cylazo.schoolTaillessBird.Activities.TestingActivity
import com.cylazo.schoolTaillessBird.Activities.TestingSectionedActivity
import com.cylazo.schoolTaillessBird.AppDriver.app
import com.cylazo.schoolTaillessBird.AppDriver.changeUser
import com.cylazo.schoolTaillessBird.AppDriver.start
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import com.cylazo.schoolTaillessBird.AppDriver.tap
import com.cylazo.schoolTaillessBird.AppDriver.user
import com.cylazo.schoolTaillessBird.AppDriver.waitFor
import com.cylazo.schoolTaillessBird.TestingSteps.answer
import com.cylazo.schoolTaillessBird.TestingSteps.title
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TestingRulesTest {

    /**
     * Runs after every test, so a Paid.subscribe in one test does not reach the next one.
     */
    @After
    fun tearDown() = Paid.unpaid()

    /** Taps a row of the tests list; gives the started Intent, else the new toast's text. */
    private fun open(tests: Activity, position: Int): Any? {
        // Counted before the tap, so a toast that an earlier tap left as the latest is not taken
        // as this tap's answer.
        val toasts = ShadowToast.shownToastCount()
        TestingSteps.tapTest(tests, position)
        // nextStartedActivity takes the Intent off Robolectric's queue, so each call sees only
        // what its own tap started.
        return shadowOf(tests).nextStartedActivity
            ?: if (ShadowToast.shownToastCount() > toasts) ShadowToast.getTextOfLatestToast() else null
    }

    /**
     * The cast fails when open gave toast text or null, so this also asserts that the tap opened
     * something.
     */
    private fun opened(result: Any?, testType: Int, testLevel: Int) {
        val intent = result as Intent
        assertEquals(TestingActivity::class.java.name, intent.component!!.className)
        assertEquals(testType, intent.getIntExtra("TestType", -1))
        assertEquals(testLevel, intent.getIntExtra("testLevel", -1))
        assertEquals(80, intent.getParcelableArrayListExtra<android.os.Parcelable>("testList")!!.size)
    }

    // Rule: for a paying user a group test needs its 20 ids learned, the exam the whole level (1..80); expert mode opens both.
    @Test
    fun groupTestAndExamOpenOnlyWhenLearnedOrExpert() {
        Paid.subscribe()
        val main = startApp()
        // The billing stub answers through main-thread posts, so this waits for the looper to
        // deliver them.
        waitFor("the billing check") { user().isBoughtSubscription }
        val tests = TestingSteps.openTests(main)
        val groupToast = "Learn all the hieroglyphs of this test first."
        val examToast = "Learn all the hieroglyphs of this level first."
        assertEquals(groupToast, open(tests, 1))
        assertEquals(examToast, open(tests, 6))

        // Ids 2..20 leave id 1 missing, so the group still refuses until id 1 is added below.
        changeUser { learnedArrayForLevel_1!!.addAll(2..20) }
        assertEquals(groupToast, open(tests, 1))
        changeUser { learnedArrayForLevel_1!!.add(1) }
        opened(open(tests, 1), testType = 0, testLevel = 1)
        // Ids 1..79 are one short of the level's 80, so the exam still refuses.
        changeUser { learnedArrayForLevel_1!!.addAll(21..79) }
        assertEquals(examToast, open(tests, 6))
        changeUser { learnedArrayForLevel_1!!.add(80) }
        opened(open(tests, 6), testType = 1, testLevel = 0)

        // Level 5 (185 ids): a group test tapped after another checks only its own ids.
        changeUser { learnedArrayForLevel_5!!.addAll(641..660) }
        val level5 = start<TestingSectionedActivity>(Intent(app, TestingSectionedActivity::class.java).putExtra("HieroglyphLevel", 5))
        waitFor("level 5's tests") { level5.findViewById<RecyclerView>(R.id.testRecView).adapter != null }
        // Position 2 is tapped first, so position 1 is checked right after another group's refusal
        // and must pass on ids 641..660 alone.
        assertEquals(groupToast, open(level5, 2))
        assertTrue(open(level5, 1) is Intent)

        changeUser { learnedArrayForLevel_1!!.clear() }
        // With level 1 cleared, only expertMode can open these tests; apply() updates the
        // in-memory preferences at once, so the next tap reads it.
        tests.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("expertMode", true).apply()
        opened(open(tests, 1), testType = 0, testLevel = 1)
        opened(open(tests, 6), testType = 1, testLevel = 0)
    }

    // Rule: Next shakes while a group is unanswered; an item passes only with all four groups right; the second mistake ends the test.
    @Test
    fun testGradesWholeItemsAndEndsAtSecondMistake() {
        val t = TestingSteps.openGroupTest()
        val next = t.findViewById<View>(R.id.nextCardView)
        (0..2).forEach { tap(TestingSteps.variant(t, it, 0)) }
        // Groups 0..2 are answered and the fourth is left open, so Next below must shake instead
        // of moving on.
        assertNull(next.animation)
        next.performClick()
        assertTrue(next.animation is TranslateAnimation)
        assertEquals(300L, next.animation.duration)
        AppDriver.idle()
        assertEquals("№ 1 of 20", title(t))

        // One wrong group fails the item, but as the first mistake it moves the test on to item 2.
        answer(t, wrongGroup = 3)
        assertEquals("№ 2 of 20", title(t))
        assertNull(shadowOf(t).nextStartedActivity)
        answer(t)
        // Item 2 is right and item 3 is wrong, so the second mistake ends the test after 3 of 20
        // items.
        answer(t, wrongGroup = 0)
        val end = shadowOf(t).nextStartedActivity
        assertEquals(TestCheckActivity::class.java.name, end.component!!.className)
        assertTrue(end.hasExtra("DialogType"))
        assertFalse(end.getBooleanExtra("DialogType", true))
        // There is one entry per item: only item 2 passed, and the 17 items never reached count as
        // false.
        assertEquals(listOf(false, true, false) + List(17) { false }, TestingSteps.results(end))
    }

    // Rule: MainActivity's start writes the billing answer over the subscribed user the first start created.
    @Test
    fun startWritesBillingAnswerIntoUser() {
        // The user goes unpaid, then subscribed, then unpaid again, so each start must write the
        // flag both ways, not only set it.
        startApp()
        waitFor("the unpaid answer") { !user().isBoughtSubscription }
        Paid.subscribe()
        start<MainActivity>(Intent(app, MainActivity::class.java))
        waitFor("the purchase") { user().isBoughtSubscription }
        Paid.unpaid()
        start<MainActivity>(Intent(app, MainActivity::class.java))
        waitFor("the unpaid answer") { !user().isBoughtSubscription }
    }
}
