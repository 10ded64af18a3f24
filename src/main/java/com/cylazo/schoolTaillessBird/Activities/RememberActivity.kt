/*
 * Shows one memorization card. onCreate reads four string extras from the launching Intent, loads
 * two images with Glide by appending two of them to a fixed base URL, and puts the other two into
 * text views. onStart records this screen under the lastVisitedInSchool key of the
 * navigationPreferences store, then wires the bottom navigation bar and the two back controls. The
 * extras are read only once, in onCreate, so the card keeps the values it was started with for the
 * life of the activity.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.R

class RememberActivity: AppCompatActivity() {

    //======Vars======
    private var imageToRemember  : String? = ""
    private var memorizingHieroglyph : String? = ""
    private var primaryValue : String? = ""
    private var hieroglyphImage : String? = ""
    /**
     * Base URL that each image extra is appended to, so the extras are expected to be paths
     * relative to it; for example, a hieroglyphImage of "a.png" loads dataImg + "a.png".
     */
    private val dataImg = "http://content.example/resources/schoolTaillessBird/dataImg/"
    private var lastVisitedInSchool : String? = null
    /**
     * Assigned in navigationWithPreferences, which runs from onStart; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var navPref: SharedPreferences

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remember)
        toolbarOperations()
        setRememberInformation()
    }

    /**
     * Runs on every return to this screen, so the last-visited marker is rewritten and the
     * navigation listeners are registered again each time.
     */
    override fun onStart() { super.onStart()
        navigationWithPreferences()
        navigationActions()
    }

    override fun onBackPressed() { super.onBackPressed() }

    //======Functions======
    private fun setRememberInformation() {
        imageToRemember  = intent.getStringExtra("imageToRemember")
        memorizingHieroglyph = intent.getStringExtra("memorizingHieroglyph")
        primaryValue = intent.getStringExtra("primaryValue")
        hieroglyphImage = intent.getStringExtra("hieroglyphImage")

        val imgView = findViewById<ImageView>(R.id.rememberImageViewMain)
        val primaryValueView = findViewById<TextView>(R.id.rememberTitle)
        val memorizValueView = findViewById<TextView>(R.id.rememberTextView)
        val picToRemember = findViewById<ImageView>(R.id.rememberImageView)

        // hieroglyphImage fills the main image view and imageToRemember the second one; Glide
        // loads asynchronously and ties each request to this activity's lifecycle.
        Glide.with(this)
            .load(dataImg + hieroglyphImage)
            .into(imgView)
        Glide.with(this)
            .load(dataImg + imageToRemember)
            .into(picToRemember)
        primaryValueView.text = primaryValue
        memorizValueView.text = memorizingHieroglyph
    }

    private fun toolbarOperations(){
        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun navigationActions(){

        val bttmNavView = findViewById<BottomNavigationView>(R.id.mainNavigationBar)
        // Swaps the school item's icon for the filled variant tinted white, which marks the school
        // section as the current one.
        bttmNavView.menu.findItem(R.id.schoolButton).icon =
            resources.getDrawable(R.mipmap.school_fill).apply { setTint(resources.getColor(R.color.colorWhite)) }

        findViewById<BottomNavigationView>(R.id.mainNavigationBar)
            .setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {

                override fun onNavigationItemSelected(item: MenuItem): Boolean {

                    when (item.itemId) {
                        R.id.schoolButton -> {
                            val intent = Intent(this@RememberActivity, MainActivity::class.java)
                            startActivity(intent)
                            // Passing zero for both animations makes the switch between sections
                            // instant.
                            overridePendingTransition(0, 0)
                        }
                        R.id.instructionsButton -> {
                            val intent = Intent(this@RememberActivity, InstructionsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        R.id.profileButton -> {
                            val intent = Intent(this@RememberActivity, ProfileActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        R.id.settingsButton -> {
                            val intent = Intent(this@RememberActivity, SettingsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                    }
                    // Returning true shows the tapped item as selected, including ids that no
                    // branch of the when handles.
                    return true
                }
            })

        // The back icon and its surrounding layout both call onBackPressed, so a tap on either
        // area behaves the same.
        findViewById<ImageView>(R.id.backButton)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
        findViewById<RelativeLayout>(R.id.backButtonCardView)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {
                    onBackPressed()
                }
            })
    }

    private fun navigationWithPreferences(){
        //Shared Preferences For Navigation In Memorization Mode
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val navPrefEdit : SharedPreferences.Editor = navPref.edit()
        // Marks the remember screen as the last one visited in the school section;
        // TestCheckActivity writes its own value to the same key.
        lastVisitedInSchool = "rememberActivity"
        navPrefEdit.putString("lastVisitedInSchool", lastVisitedInSchool)
        // apply commits in the background, so onStart does not wait on the disk write.
        navPrefEdit.apply()
    }
}
