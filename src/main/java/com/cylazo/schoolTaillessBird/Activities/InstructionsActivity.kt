/*
 * Shows the instructions text and a bottom bar whose school tab returns to the last school screen
 * the user saw. That screen is named by a string read in onStart from the "navigationPreferences"
 * file under "lastVisitedInSchool", which other screens, such as FinishHieroglyphActivity, write.
 * onCreate only sets up the toolbar. onStart rebuilds the bar and rereads the marker each time the
 * screen becomes visible, so the school tab follows the most recent marker. The profile and
 * settings tabs open their screens directly.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.R

class InstructionsActivity : AppCompatActivity() {

    private lateinit var navPref : SharedPreferences
    /**
     * Holds the marker read in onStart; it is empty when nothing has been stored, and then no
     * school branch matches.
     */
    private var lastVisitedInSchool: String? = null

    //Lifecycle override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instructions)

        toolbarOperations()
    }
    //Lifecycle override
    override fun onStart() {
        super.onStart()
        // Called from onStart rather than onCreate, so the selected tab, its icon and the listener
        // are set again every time the screen is shown.
        navigationActions()
        setInstructions()

        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        // Reread here so that a marker written by another screen since the last visit is picked up
        // before the school tab is tapped.
        lastVisitedInSchool = navPref.getString("lastVisitedInSchool", "")
    }

    /**
     * Back is ignored, so this screen is left only through the bottom bar.
     */
    override fun onBackPressed() {}

    private fun setInstructions(){
        val instructionsTextView = findViewById<TextView>(R.id.instrTextView)
        instructionsTextView.text = getString(R.string.instruction_activity_instruction)
    }

    private fun navigationActions(){
        val mainNavigationBar = findViewById<BottomNavigationView>(R.id.mainNavigationBar)
        // infoButton has no branch in the listener below, so marking it selected opens nothing.
        mainNavigationBar.selectedItemId = R.id.infoButton
        val menu = mainNavigationBar.menu
        var menuItem = menu.findItem(R.id.infoButton)
        val infoIcon : Drawable = resources.getDrawable(R.mipmap.info_fill_1)
        infoIcon.setTint(resources.getColor(R.color.colorWhite))
        menuItem.icon = infoIcon
        mainNavigationBar.setOnNavigationItemSelectedListener (object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.settingsButton -> {
                        val settingsActivityIntent = Intent(this@InstructionsActivity, SettingsActivity::class.java)
                        startActivity(settingsActivityIntent)
                        overridePendingTransition(0, 0);
                    }
                    R.id.profileButton -> {
                        val profileActivityIntent = Intent(this@InstructionsActivity, ProfileActivity::class.java)
                        startActivity(profileActivityIntent)
                        overridePendingTransition(0, 0);
                    }
                    // Maps the stored marker to the screen to reopen; an unknown or empty marker
                    // matches no branch, so the tap only returns true.
                    R.id.schoolButton -> {
                        // This branch adds no FLAG_ACTIVITY_CLEAR_TOP, so MainActivity is started
                        // on top of the stack with segment position 1.
                        if (lastVisitedInSchool == "mainActivity"){
                            val intent = Intent(this@InstructionsActivity, MainActivity::class.java)
                            intent.putExtra("SegmentedButtonPosition", 1)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "sectionedActivity"){
                            val intent = Intent(this@InstructionsActivity, SectionedActivity::class.java)
                            // The level is read from the preferences when the tab is tapped; with
                            // no stored "lastVisitedLevel" it is 1.
                            intent.putExtra("HieroglyphLevel", navPref.getInt("lastVisitedLevel", 1))
                            // If a SectionedActivity is already in the task, the screens above it
                            // are cleared and that instance is brought forward instead of a second
                            // copy being stacked.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "hieroglyphActivity"){
                            val intent = Intent(this@InstructionsActivity, HieroglyphActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "rememberActivity"){
                            val intent = Intent(this@InstructionsActivity, RememberActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "dossierActivity"){
                            val intent = Intent(this@InstructionsActivity, DossierActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "finishActivity"){
                            // No "HieroglyphLevel" extra is sent, so FinishHieroglyphActivity
                            // reads level 0 and its finish card passes 0 to SectionedActivity.
                            val intent = Intent(this@InstructionsActivity, FinishHieroglyphActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "testCheckActivity"){
                            val intent = Intent(this@InstructionsActivity, TestCheckActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            // Each of the three testing branches also passes segment position 1,
                            // as the MainActivity branch does.
                            intent.putExtra("SegmentedButtonPosition", 1)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "testingActivity"){
                            val intent = Intent(this@InstructionsActivity, TestingActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("SegmentedButtonPosition", 1)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }else if (lastVisitedInSchool == "testSectionedActivity"){
                            val intent = Intent(this@InstructionsActivity, TestingSectionedActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("SegmentedButtonPosition", 1)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                    }
                }
                // Returns true for every item, matched or not, so the tapped tab is shown as
                // selected.
                return true
            }
        })
    }

    /**
     * Installs the custom toolbar as the action bar, hides its built-in title and puts the
     * information title in the toolbar's own TextView instead.
     */
    private fun toolbarOperations(){
        val toolbar  = findViewById<Toolbar>(R.id.toolbarMain)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.lessonTitle)
        setSupportActionBar(toolbar)

        val supportActionBar : ActionBar? = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false)
        }

        toolbarTitle.text = getString(R.string.navigation_information_title)

    }
}
