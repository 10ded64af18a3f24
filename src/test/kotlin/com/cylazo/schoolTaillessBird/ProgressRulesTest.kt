/*
 * Checks three rules below the screens by starting activities straight from intents:
 * DossierActivity's ordered, once-only learned insert, the two-way union SettingsActivity forms
 * with the Firestore user document, and where the School tab of the side screens leads. Remote
 * state is seeded and read through the document named by the user's phone, using doc and data.
 * Local state goes through changeUser and user, and lists flattens the six level lists so they can
 * be compared as one value. Cloud mode is set by writing the "pref" file directly, so each rule is
 * checked without the screens that normally lead to it.
 */
package com.cylazo.schoolTaillessBird

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Switch
import com.android.billingclient.api.Paid
import com.cylazo.schoolTaillessBird.Activities.DossierActivity
import com.cylazo.schoolTaillessBird.Activities.FinishHieroglyphActivity
import com.cylazo.schoolTaillessBird.Activities.InstructionsActivity
import com.cylazo.schoolTaillessBird.Activities.ProfileActivity
import com.cylazo.schoolTaillessBird.Activities.SectionedActivity
import com.cylazo.schoolTaillessBird.Activities.SettingsActivity
import com.cylazo.schoolTaillessBird.Activities.TestingSectionedActivity
import com.cylazo.schoolTaillessBird.AppDriver.app
import com.cylazo.schoolTaillessBird.AppDriver.changeUser
import com.cylazo.schoolTaillessBird.AppDriver.tab
import com.cylazo.schoolTaillessBird.AppDriver.start
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import com.cylazo.schoolTaillessBird.AppDriver.tap
import com.cylazo.schoolTaillessBird.AppDriver.user
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules under jobs 6, 12 and 14: the learned insert, the cloud union, the school tab's return. */
@RunWith(RobolectricTestRunner::class)
class ProgressRulesTest {
    /**
     * A getter, so each use fetches the preferences from the current app instead of holding one
     * instance from construction.
     */
    private val pref get() = app.getSharedPreferences("pref", 0)

    /**
     * Returns billing to unpaid after every test, because the cloud merge test and openGroupTest
     * subscribe.
     */
    @After
    fun unpaid() = Paid.unpaid()

    // DossierActivity.addHieroglyphToRealm: the id joins its level's list once, in order; cloud mode writes the six lists.
    @Test
    fun learnedIdJoinsItsLevelOnceInOrderAndCloudModeWritesTheLists() {
        startApp()
        val phone = "+15550002001"
        // Level 2 starts as 3 and 9, so the new ids 7 and then 5 have to land between and before
        // them, which shows a sorted insert rather than an append.
        changeUser { this.phone = phone; learnedArrayForLevel_1!!.add(4); learnedArrayForLevel_2!!.addAll(listOf(3, 9)) }
        // The document exists before learning, so a missing level-2 key afterwards means no write
        // happened, not that the document was absent.
        doc(phone).set(mapOf("phone" to phone))
        learn(7, 2)
        assertEquals(listOf(3, 7, 9), user().learnedArrayForLevel_2)
        assertFalse(data(phone).containsKey("learnedArrayForLevel_2"))

        // commit writes at once, so the dossier started next already sees cloud mode on.
        pref.edit().putBoolean("cloudMode", true).commit()
        learn(5, 2)
        assertEquals(listOf(3, 5, 7, 9), user().learnedArrayForLevel_2)
        assertEquals(listOf(4), user().learnedArrayForLevel_1)
        val remote = data(phone)
        // Every one of the six lists is written, including the unchanged level 1, and each remote
        // list equals its local copy.
        assertEquals((1..6).map { user().lists()[it - 1] }, (1..6).map { remote["learnedArrayForLevel_$it"] })
    }

    // SettingsActivity.updateRealmFromFirebase: union both ways, name filled only when empty; no document: created.
    @Test
    fun cloudSwitchMergesBothWaysOrCreatesTheDocument() {
        // The merge runs for a paid, authorized user, the state the settings screen has after
        // sign-in.
        Paid.subscribe()
        startApp()
        pref.edit().putBoolean("isAuthorized", true).commit()
        val a = "+15550002101"
        doc(a).set(mapOf("name" to "Remote", "learnedArrayForLevel_1" to listOf(2, 3), "learnedArrayForLevel_5" to listOf(8)))
        // The local name is empty and the lists differ in both directions, so both sides have
        // something to add.
        changeUser { phone = a; name = ""; learnedArrayForLevel_1!!.addAll(listOf(1, 3)); learnedArrayForLevel_4!!.add(2) }
        cloudOn()
        // Level 1 is {1,3} joined with {2,3}, giving [1,2,3], sorted and with 3 only once; level 4
        // comes from the local side alone and level 5 from the remote side alone.
        val union = listOf(listOf(1, 2, 3), listOf(), listOf(), listOf(2), listOf(8), listOf())
        assertEquals(union, user().lists())
        assertEquals("Remote", user().name)
        assertEquals(union, (1..6).map { data(a)["learnedArrayForLevel_$it"] })

        val b = "+15550002102"
        doc(b).set(mapOf("name" to "Bob", "learnedArrayForLevel_1" to listOf(9)))
        // A local name that is not empty is kept over the remote one, and local level 1 [1,2,3]
        // gains the remote 9.
        changeUser { phone = b; name = "Ann" }
        cloudOn()
        assertEquals("Ann", user().name)
        assertEquals(listOf(1, 2, 3, 9), user().learnedArrayForLevel_1)
        assertEquals(listOf(1, 2, 3, 9), data(b)["learnedArrayForLevel_1"])

        val c = "+15550002103"
        // No document exists for this phone, so the switch creates one from the local user, with
        // its phone, name and subscription flag.
        changeUser { phone = c }
        cloudOn()
        val created = data(c)
        assertEquals(listOf(c, "Ann", true), listOf(created["phone"], created["name"], created["isBoughtSubscription"]))
        assertEquals(user().lists(), (1..6).map { created["learnedArrayForLevel_$it"] })
    }

    // The school tab of Settings, Profile and Instructions reopens the screen stored in navigationPreferences;
    // a screen still in the task (a hieroglyph, a running test) comes back.
    @Test
    fun schoolTabReopensTheLastSchoolScreen() {
        val main = startApp()
        val nav = app.getSharedPreferences("navigationPreferences", 0)
        val targets = mapOf("mainActivity" to MainActivity::class.java, "sectionedActivity" to SectionedActivity::class.java,
            "dossierActivity" to DossierActivity::class.java, "finishActivity" to FinishHieroglyphActivity::class.java,
            "testSectionedActivity" to TestingSectionedActivity::class.java)
        // All pairings of three side screens and five stored values are checked, 15 cases, each on
        // a screen newly started from an intent.
        for (screen in listOf(SettingsActivity::class.java, ProfileActivity::class.java, InstructionsActivity::class.java)) {
            for ((stored, target) in targets) {
                // The stored level 4 matters only when the target is the level screen, where it
                // has to arrive as the HieroglyphLevel extra.
                nav.edit().putString("lastVisitedInSchool", stored).putInt("lastVisitedLevel", 4).commit()
                val from = start<Activity>(Intent(app, screen))
                tap(from.findViewById<BottomNavigationView>(R.id.mainNavigationBar).findViewById<View>(R.id.schoolButton))
                // nextStartedActivity gives only the intent, so the target is compared by class
                // name without starting it.
                val next = shadowOf(from).nextStartedActivity
                assertEquals("$stored from ${screen.simpleName}", target.name, next.component!!.className)
                if (stored == "sectionedActivity") assertEquals("level from ${screen.simpleName}", 4, next.getIntExtra("HieroglyphLevel", 0))
            }
        }

        val hieroglyph = LessonSteps.hieroglyph(LessonSteps.openLevel1(main), 3)
        val shown = LessonSteps.text(hieroglyph, R.id.hieroglyphTitleTextView)
        // While the hieroglyph screen is still in the task, School brings back that same instance
        // instead of a new one, with its toolbar and title unchanged.
        assertSame(hieroglyph, infoThenSchool(hieroglyph))
        assertEquals(listOf("Hieroglyph 3", shown), listOf(LessonSteps.toolbar(hieroglyph), LessonSteps.text(hieroglyph, R.id.hieroglyphTitleTextView)))
        val test = TestingSteps.openGroupTest()
        TestingSteps.answer(test, wrongGroup = 0)
        assertSame(test, infoThenSchool(test))
        // The running test restarts at its first item with no mistake counted, so one more mistake doesn't end it.
        assertEquals("№ 1 of 20", TestingSteps.title(test))
        TestingSteps.answer(test, wrongGroup = 0)
        assertEquals("№ 2 of 20", TestingSteps.title(test))
        assertFalse(test.isFinishing)
    }

    /**
     * Opens Info from the given screen, then School from Info, and returns whatever activity
     * School brings up.
     */
    private fun infoThenSchool(from: Activity): Activity = tab(tab<InstructionsActivity>(from, 1), 0)

    private fun doc(phone: String) = FirebaseFirestore.getInstance().collection("Users").document(phone)

    /**
     * Task.result throws unless the task has completed, so this assumes the Firestore calls have
     * finished by the time it is read.
     */
    private fun data(phone: String) = doc(phone).get().result.data!!

    /**
     * toList copies each list, so later changes to the user do not change values already taken for
     * comparison.
     */
    private fun com.cylazo.schoolTaillessBird.Models.User.lists() = listOf(learnedArrayForLevel_1, learnedArrayForLevel_2,
        learnedArrayForLevel_3, learnedArrayForLevel_4, learnedArrayForLevel_5, learnedArrayForLevel_6).map { it!!.toList() }

    /** Marks the hieroglyph learned twice from the dossier HieroglyphActivity would open. */
    private fun learn(id: Int, level: Int) {
        val dossier = start<DossierActivity>(Intent(app, DossierActivity::class.java)
            .putExtra("hieroglyphID", id).putExtra("hieroglyphLevel", level))
        // Two calls on the same dossier check that a repeated id is not added again; idle then
        // runs any queued cloud write before the caller reads the document.
        dossier.addHieroglyphToRealm()
        dossier.addHieroglyphToRealm()
        AppDriver.idle()
    }

    private fun cloudOn() {
        // cloudMode is forced off first, so the tap always turns it on and runs the merge.
        pref.edit().putBoolean("cloudMode", false).commit()
        tap(start<SettingsActivity>(Intent(app, SettingsActivity::class.java)).findViewById<Switch>(R.id.cloudSwitch))
    }
}
