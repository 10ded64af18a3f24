/*
 * Shows the end-of-level screen with a count of every hieroglyph the stored user has learned. The
 * count comes from the Realm user record with id 1, summed over its six per-level learned lists.
 * Realm.init must run in onCreate before getLearnedHieroglyphsCount opens the default instance,
 * and onDestroy closes that instance. The finish card reopens SectionedActivity for the level
 * received in the launching intent, and the bottom bar leads to the profile, info and settings
 * screens. Each onStart stores "finishActivity" as the last school screen so InstructionsActivity
 * can return here.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylazo.schoolTaillessBird.Models.User
import com.cylazo.schoolTaillessBird.R
import io.realm.Realm

class FinishHieroglyphActivity : AppCompatActivity() {

    private lateinit var realm: Realm
    private lateinit var userFromRealm: User

    private var learnedHieroglyphs: Int? = null
    private var hieroglyphLevel: Int? = null
    private var lastVisitedInSchool: String? = null

    private lateinit var navPref: SharedPreferences

    //Lifecycle override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_hieroglyph)

        // When the intent has no "HieroglyphLevel" extra the level is 0, and the finish card
        // passes that 0 on to SectionedActivity.
        this.hieroglyphLevel = intent.getIntExtra("HieroglyphLevel",0)

        // Must come before getLearnedHieroglyphsCount, which calls Realm.getDefaultInstance.
        Realm.init(this)

        navigationActions()
        toolbarOperations()
        getLearnedHieroglyphsCount()
        setFinishButtonClick()
    }

    /**
     * Closes the instance that getLearnedHieroglyphsCount opened.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    //Lifecycle override
    override fun onStart() {
        super.onStart()
        navigationWithPreferences()
    }

    /**
     * Empty on purpose, so Back does nothing; the screen is left only through the finish card or
     * the bottom bar.
     */
    override fun onBackPressed() {}

    /**
     * Sums the learned lists of all six levels and shows the total; with sizes 3, 0, 5, 0, 0 and 2
     * the counter reads 10.
     */
    private fun getLearnedHieroglyphsCount(){
        realm = Realm.getDefaultInstance()
        val query = realm.where(User::class.java)
        // findFirst returns null when no user has id 1, and the !! then throws; each list's !!
        // below throws the same way if that list is null.
        userFromRealm = query.equalTo("id", 1).findFirst()!!

        learnedHieroglyphs =
            userFromRealm.learnedArrayForLevel_1!!.size +
                    userFromRealm.learnedArrayForLevel_2!!.size +
                    userFromRealm.learnedArrayForLevel_3!!.size +
                    userFromRealm.learnedArrayForLevel_4!!.size +
                    userFromRealm.learnedArrayForLevel_5!!.size +
                    userFromRealm.learnedArrayForLevel_6!!.size

        val counter = findViewById<TextView>(R.id.finishCardTextView)
        counter.text = learnedHieroglyphs.toString()
    }

    private fun setFinishButtonClick() {
        val finishButtonCardView = findViewById<CardView>(R.id.finishButtonCardView)
        finishButtonCardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val rememberActivityIntent = Intent(this@FinishHieroglyphActivity, SectionedActivity::class.java)
                // Sends the level this screen was opened with, so SectionedActivity shows the
                // level just finished.
                rememberActivityIntent.putExtra("HieroglyphLevel", hieroglyphLevel)
                startActivity(rememberActivityIntent)//новый интент
            }
        })
    }

    private fun navigationActions(){
        val mainNavigationBar = findViewById<BottomNavigationView>(R.id.mainNavigationBar)
        // Marks the school tab as current and swaps its icon for the filled version tinted white.
        mainNavigationBar.selectedItemId = R.id.schoolButton
        val menu = mainNavigationBar.menu
        var menuItem = menu.findItem(R.id.schoolButton)
        val schoolIcon : Drawable = resources.getDrawable(R.mipmap.school_fill)
        schoolIcon.setTint(resources.getColor(R.color.colorWhite))
        menuItem.icon = schoolIcon
        // The school item has no branch, so tapping it opens nothing; returning true for every
        // item lets the bar show the tapped item as selected.
        mainNavigationBar.setOnNavigationItemSelectedListener (object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.profileButton -> {
                        val profileActivityIntent = Intent(this@FinishHieroglyphActivity, ProfileActivity::class.java)
                        startActivity(profileActivityIntent)
                        // Zero animation resources make the switch between screens happen without
                        // a transition.
                        overridePendingTransition(0, 0);
                    }
                    R.id.infoButton -> {
                        val informationActivityIntent = Intent(this@FinishHieroglyphActivity, InstructionsActivity::class.java)
                        startActivity(informationActivityIntent)
                        overridePendingTransition(0, 0);
                    }
                    R.id.settingsButton -> {
                        val settingsActivityIntent = Intent(this@FinishHieroglyphActivity, SettingsActivity::class.java)
                        startActivity(settingsActivityIntent)
                        overridePendingTransition(0, 0);
                    }
                }
                return true
            }
        })
    }

    private fun toolbarOperations(){
        val toolbar  = findViewById<Toolbar>(R.id.toolbarMain)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.lessonTitle)
        setSupportActionBar(toolbar)

        val supportActionBar : ActionBar? = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false)
        }

        toolbarTitle.text = getString(R.string.finish_title)

    }

    /**
     * Runs on every onStart, so the marker is rewritten each time this screen becomes visible;
     * apply saves in the background.
     */
    private fun navigationWithPreferences(){
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val pref: SharedPreferences.Editor = navPref.edit()
        lastVisitedInSchool = "finishActivity"
        pref.putString("lastVisitedInSchool", lastVisitedInSchool)
        pref.apply()
    }
}
