/*
 * Drives the progress screens end to end under Robolectric: each test launches the app through
 * AppDriver, moves between activities by tapping real views and following the intent each screen
 * started, then checks the visible text, the stored user and shared preferences. The private
 * helpers build on each other: dossierOf reaches a dossier through level1, and both use rows to
 * lay out a list before reading its view holders. Paid.subscribe changes the billing state for the
 * rest of a test, and the language test changes the app's language, so restore resets billing and
 * the default locale after every test.
 */
package com.cylazo.schoolTaillessBird

import android.app.Activity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.android.billingclient.api.Paid
import com.cylazo.schoolTaillessBird.Activities.DossierActivity
import com.cylazo.schoolTaillessBird.Activities.FinishHieroglyphActivity
import com.cylazo.schoolTaillessBird.Activities.HieroglyphActivity
import com.cylazo.schoolTaillessBird.Activities.InstructionsActivity
import com.cylazo.schoolTaillessBird.Activities.ProfileActivity
import com.cylazo.schoolTaillessBird.Activities.SectionedActivity
import com.cylazo.schoolTaillessBird.Activities.SettingsActivity
import com.cylazo.schoolTaillessBird.AppDriver.app
import com.cylazo.schoolTaillessBird.AppDriver.changeUser
import com.cylazo.schoolTaillessBird.AppDriver.follow
import com.cylazo.schoolTaillessBird.AppDriver.recreate
import com.cylazo.schoolTaillessBird.AppDriver.start
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import com.cylazo.schoolTaillessBird.AppDriver.tab
import com.cylazo.schoolTaillessBird.AppDriver.tap
import com.cylazo.schoolTaillessBird.AppDriver.user
import com.cylazo.schoolTaillessBird.AppDriver.waitFor
import com.cylazo.schoolTaillessBird.LessonSteps.text
import com.firebase.ui.auth.SignInStandInActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** Jobs 6, 7, 12, 13 and 14: dossier, finish, bottom navigation, profile, settings. */
@RunWith(RobolectricTestRunner::class)
class ProgressJobsTest {
    /**
     * Read when JUnit creates the instance for a test, before the test body runs, so restore can
     * put back the locale the test started with.
     */
    private val locale = Locale.getDefault()

    /**
     * Runs after each test, even a failed one, so a subscription or locale left by one test can't
     * leak into the next; the settings test relies on starting unpaid.
     */
    @After
    fun restore() {
        Paid.unpaid()
        Locale.setDefault(locale)
    }

    // Job 6: the three tabs show the hieroglyph's values; the learned button stores the id and opens Finish.
    @Test
    fun dossierTabsShowTheHieroglyphAndLearnedStoresIt() {
        // The adapter position doubles as the hieroglyph id here: row 2 leads to the dossier whose
        // values are checked below.
        val dossier = dossierOf(2)
        val tabs = dossier.findViewById<TabLayout>(R.id.dossierTabLayout)
        // getTabAt is non-null for every index below tabCount, so the !! cannot fail inside this
        // range.
        assertEquals(listOf("Writing", "Meaning", "History"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The Writing tab is selected when the dossier opens, so its text can be read before any
        // tap.
        assertEquals("Strokes: 2, top to bottom.", text(dossier, R.id.writingTextView))
        // Tapping the tab's own view goes through TabLayout's click handling, the same path a user
        // takes, instead of selecting the tab in code.
        tap(tabs.getTabAt(1)!!.view)
        // The five Meaning fields are listed in the same order as the expected strings, so a
        // mismatch points to a field by its place in the list.
        assertEquals(listOf("second, pair", "ニ (ni)", "ふた (futa)", "二 (two)", "124 per million"),
            listOf(R.id.meansAdditionalValueTextView, R.id.meansReadingONUTextView, R.id.meansReadingKUNUTextView,
                R.id.meansKeyTextView, R.id.meansFrequencyTextView).map { text(dossier, it) })
        tap(tabs.getTabAt(2)!!.view)
        assertEquals("Old drawing of two.", text(dossier, R.id.historyTextView))
        // One tap both stores the id and starts the finish screen; the two lines below check each
        // effect.
        tap(dossier.findViewById(R.id.historyLearnedButton))
        // Hieroglyph 2 is a level-1 entry and the fresh user starts with an empty list, so the
        // list holds exactly this id.
        assertEquals(listOf(2), user().learnedArrayForLevel_1)
        // follow returns the screen the dossier just started, typed as FinishHieroglyphActivity.
        assertEquals("Well done!", text(follow<FinishHieroglyphActivity>(dossier), R.id.lessonTitle))
    }

    // Job 7: the total over six levels; back stays; the card opens the level.
    @Test
    fun finishShowsTheTotalAndItsCardOpensTheLevel() {
        // Hieroglyph 1 of level 1 is the one marked learned below.
        val dossier = dossierOf(1)
        // Three ids spread over levels 2 and 6 are stored first, so the expected total is 1 from
        // level 1 plus 2 plus 1, which is 4; a count of one level only would not reach it.
        changeUser { learnedArrayForLevel_2!!.addAll(listOf(1, 2)); learnedArrayForLevel_6!!.add(3) }
        tap(dossier.findViewById<TabLayout>(R.id.dossierTabLayout).getTabAt(2)!!.view)
        tap(dossier.findViewById(R.id.historyLearnedButton))
        val finish = follow<FinishHieroglyphActivity>(dossier)
        assertEquals("4", text(finish, R.id.finishCardTextView))
        // Back is ignored on this screen, so isFinishing stays false and the user has to leave
        // through the card.
        finish.onBackPressed()
        assertFalse(finish.isFinishing)
        // The card opens the level of the hieroglyph just learned, which the title Level 1
        // confirms.
        tap(finish.findViewById(R.id.finishButtonCardView))
        assertEquals("Level 1", text(follow<SectionedActivity>(finish), R.id.lessonTitle))
    }

    // Job 12: every screen's bar has the four tabs; the school tab of info and profile returns to the stored level.
    @Test
    fun bottomBarOpensEachTabAndSchoolReturnsToTheLastSchoolScreen() {
        // level1 taps the first card of the main list, so this is the level-1 screen, and it
        // becomes the stored school screen.
        val sectioned = level1(startApp())
        val info = tab<InstructionsActivity>(sectioned, 1)
        assertEquals("Instructions", text(info, R.id.lessonTitle))
        val again = tab<SectionedActivity>(info, 0)
        assertEquals("Level 1", text(again, R.id.lessonTitle))
        // Settings is reached from the level and Profile from Settings, so the bar is seen on four
        // kinds of screen.
        val settings = tab<SettingsActivity>(again, 3)
        val profile = tab<ProfileActivity>(settings, 2)
        assertEquals("Profile", text(profile, R.id.lessonTitle))
        // Each screen inflates its own bar, so the menu titles are checked on every screen, not
        // only the first.
        for (screen in listOf(sectioned, info, settings, profile)) {
            val menu = screen.findViewById<BottomNavigationView>(R.id.mainNavigationBar).menu
            assertEquals(listOf("School", "Info", "Profile", "Settings"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        }
        // The School tab on Profile starts a new level screen, and its list fills only after the
        // activity starts, so the test waits for it before reading the title.
        val school = tab<SectionedActivity>(profile, 0)
        waitFor("level 1 again") { school.secRecView?.adapter?.itemCount ?: 0 >= 25 }
        assertEquals("Level 1", text(school, R.id.lessonTitle))
        assertEquals("Instructions", text(tab<InstructionsActivity>(profile, 1), R.id.lessonTitle))
    }

    // Job 13: the user's name and count; a paid user signs in by phone; Enter saves the name; a cancelled sign-in closes.
    @Test
    fun profileSignsInByPhoneSavesTheNameAndClosesOnCancel() {
        // Subscribing before startApp lets MainActivity's billing check mark this user as paid
        // while it starts.
        Paid.subscribe()
        val main = startApp()
        // Three ids over levels 1 and 3 give the expected learned count 3, so the count adds up
        // the lists of all levels.
        changeUser { name = "Ann"; learnedArrayForLevel_1!!.addAll(listOf(1, 2)); learnedArrayForLevel_3!!.add(5) }
        val profile = tab<ProfileActivity>(main, 2)
        assertEquals("Ann", text(profile, R.id.profileNameEditText))
        assertEquals("3", text(profile, R.id.learnedCount))
        signIn(profile, "+15550001301")
        assertEquals("+15550001301", text(profile, R.id.profileNumberEditText))
        assertEquals("+15550001301", user().phone)
        // The sign-in is recorded as isAuthorized in the "pref" file, the same flag
        // ProgressRulesTest sets directly before its cloud merge.
        assertTrue(app.getSharedPreferences("pref", 0).getBoolean("isAuthorized", false))
        // The edit image enables the name field; Enter then saves the name and disables the field
        // again.
        tap(profile.findViewById(R.id.editNameImage))
        val name = profile.findViewById<EditText>(R.id.profileNameEditText)
        // The view that took focus after the tap is set as the activity's current focus in the
        // shadow, so code that asks the activity for its focused view gets that view.
        shadowOf(profile).setCurrentFocus(profile.window.decorView.findFocus())
        name.setText("Bob")
        // Only ACTION_DOWN is sent, so the save has to happen on the key-down of Enter without any
        // key-up.
        name.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("Bob", user().name)
        assertFalse(name.isEnabled)
        // With null, signIn presses Back on the sign-in screen, and the cancelled result makes the
        // profile finish.
        signIn(profile, null)
        assertTrue(profile.isFinishing)
    }

    // Job 14: unpaid blocks open the pop-up; paid switches, cloud sync and dialogs; language restart.
    @Test
    fun settingsSwitchesSyncAndLanguageRestart() {
        val main = startApp()
        val unpaid = tab<SettingsActivity>(main, 3)
        // Without a subscription the expert block opens the subscription pop-up instead of
        // toggling, so expertMode is never written.
        tap(unpaid.findViewById(R.id.expertBlock))
        val popUp = shadowOf(app).latestPopupWindow
        assertTrue(popUp.isShowing)
        // A second blocked tap shows a different pop-up window, so each tap builds its own pop-up.
        tap(unpaid.findViewById(R.id.cloudBlock))
        assertNotSame(popUp, shadowOf(app).latestPopupWindow)
        assertFalse(app.getSharedPreferences("pref", 0).contains("expertMode"))

        Paid.subscribe()
        // From Settings the School tab starts MainActivity again, and its billing check now sees
        // the subscription.
        val paidMain = tab<MainActivity>(unpaid, 0)
        assertTrue(user().isBoughtSubscription)
        val profile = tab<ProfileActivity>(paidMain, 2)
        // The Firestore document for the user is named by the phone, so the user signs in before
        // cloud sync is switched on.
        signIn(profile, "+15550001401")
        // The id is stored after sign-in but before the switch, so finding it in the remote
        // document shows that the switch uploads local progress.
        changeUser { learnedArrayForLevel_1!!.add(4) }
        val settings = tab<SettingsActivity>(profile, 3)
        val pref = app.getSharedPreferences("pref", 0)
        tap(settings.findViewById<Switch>(R.id.expertSwitch))
        assertTrue(pref.getBoolean("expertMode", false))
        tap(settings.findViewById<Switch>(R.id.cloudSwitch))
        assertTrue(pref.getBoolean("cloudMode", false))
        // Task.result throws unless the task has completed, so this read relies on the write and
        // read having finished by this point.
        val doc = FirebaseFirestore.getInstance().collection("Users").document("+15550001401").get().result.data!!
        assertEquals(listOf(4), doc["learnedArrayForLevel_1"])
        assertEquals("Cloud mode is on. Your progress is saved to the cloud and merged with the progress stored there.",
            (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ratingDialogText)).text.toString())
        // The "on" dialog is closed first, so the latest dialog after the next switch tap is the
        // "off" one.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ratingButton))
        tap(settings.findViewById<Switch>(R.id.cloudSwitch))
        assertFalse(pref.getBoolean("cloudMode", true))
        val offText = "Cloud mode is off. Your progress is now kept on this device only."
        assertEquals(offText, (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ratingDialogText)).text.toString())
        // A rotation re-creates the screen and its dialog, with the same text.
        val rotated = recreate(settings)
        assertEquals(offText, (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.ratingDialogText)).text.toString())

        // Child 0 of the language group stores "ru" as APP_LANGUAGE and finishes the screen so the
        // app can restart in that language.
        tap(rotated.findViewById<SegmentedButtonGroup>(R.id.languageSegmentedButton).getChildAt(0))
        assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(app).getString("APP_LANGUAGE", null))
        assertTrue(rotated.isFinishing)
        // The finished screen starts an intermediate activity, which in turn starts MainActivity,
        // so two follows are needed to reach the restarted main screen.
        val restarted = follow<MainActivity>(follow<Activity>(rotated))
        // After the restart, the main, settings and hieroglyph screens all read their titles from
        // the Russian resources.
        assertEquals("Уровни", text(restarted, R.id.lessonTitle))
        assertEquals("Настройки", text(tab<SettingsActivity>(restarted, 3), R.id.lessonTitle))
        assertEquals("один", text(LessonSteps.hieroglyph(LessonSteps.openLevel1(restarted), 1), R.id.hieroglyphTitleTextView))
    }

    /**
     * findViewHolderForAdapterPosition finds only rows that have been laid out, so the list is
     * measured and laid out into a tall box first; returning the list lets calls chain.
     */
    private fun rows(list: RecyclerView): RecyclerView {
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return list
    }

    /**
     * Taps the first card of the main list, follows to the level screen and waits until its
     * adapter is set, because the list is filled after the activity starts.
     */
    private fun level1(main: MainActivity): SectionedActivity {
        tap(rows(main.findViewById(R.id.mainRecyclerView)).findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.itemContainer))
        val sectioned = follow<SectionedActivity>(main)
        waitFor("level 1") { sectioned.secRecView?.adapter != null }
        return sectioned
    }

    /**
     * Goes the whole way from launch to a dossier: main list, level 1, the row at adapter position
     * id, then the folder button on the hieroglyph screen.
     */
    private fun dossierOf(id: Int): DossierActivity {
        val sectioned = level1(startApp())
        tap(rows(sectioned.secRecView!!).findViewHolderForAdapterPosition(id)!!.itemView.findViewById(R.id.itemContainer))
        val hieroglyph = follow<HieroglyphActivity>(sectioned)
        tap(hieroglyph.findViewById(R.id.hieroglyphFolderButton))
        // follow's type argument is inferred from the return type DossierActivity.
        return follow(hieroglyph)
    }

    /** Starts the sign-in the profile asked for, types [phone] and confirms (null: Back), and hands the result back. */
    private fun signIn(profile: ProfileActivity, phone: String?) {
        // The profile starts the sign-in for a result, and the shadow records that request instead
        // of running it.
        tap(profile.findViewById(R.id.enterButton))
        val request = shadowOf(profile).nextStartedActivityForResult
        // The recorded intent is started by hand, so the sign-in screen really runs and sets its
        // result.
        val screen = start<SignInStandInActivity>(request.intent)
        if (phone == null) screen.onBackPressed() else {
            screen.findViewById<EditText>(SignInStandInActivity.PHONE_FIELD_ID).setText(phone)
            tap(screen.findViewById(SignInStandInActivity.CONFIRM_BUTTON_ID))
        }
        // Both confirming and Back have to end the sign-in screen before its result can be passed
        // back.
        assertTrue(screen.isFinishing)
        // The sign-in's result code and data are delivered to the profile for the same request
        // intent, as the system would do once that screen finishes.
        shadowOf(profile).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // idle lets queued work caused by the result, such as storing the phone, run before the
        // caller's assertions.
        AppDriver.idle()
    }
}
