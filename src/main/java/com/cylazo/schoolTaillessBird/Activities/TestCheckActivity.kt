/*
 * Shows the outcome of a test. The level number and a parcelable HieroglyphTest list arrive as
 * Intent extras, the list is shown read-only in a four-column grid through CheckRecViewAdapter,
 * and a modal dialog reports a right or wrong result chosen by the DialogType extra. The back key
 * is ignored, so the user leaves through the check card, which goes up to TestingSectionedActivity
 * with the same level, or through the bottom navigation. onStart records this screen as the last
 * visited one in the navigationPreferences store.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylazo.schoolTaillessBird.Adapters.CheckRecViewAdapter
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.HieroglyphTest
import com.cylazo.schoolTaillessBird.R

class TestCheckActivity: AppCompatActivity() {

    //======Vars======
    private var testList : ArrayList<HieroglyphTest>? = null
    private var hieroglyphLevel : Int? = null
    private var lastVisitedInSchool : String? = null
    private lateinit var navPref: SharedPreferences

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_check)
        // A missing extra defaults to 0, and that value is passed on unchanged when the check card
        // returns to TestingSectionedActivity.
        hieroglyphLevel = intent.getIntExtra("HieroglyphLevel", 0)    //Get Hieroglyph Level Number
        // The caller must supply this extra, because setUpRecView dereferences it with !!; if
        // TestList is absent, onCreate throws.
        testList = intent.getParcelableArrayListExtra("TestList") //Get List of Tests
        toolbarOperations()
        navigationActions()
        setUpRecView()
        // The result dialog opens over the grid as soon as the screen is created; show does not
        // block, so buttonClicker still attaches its listeners afterwards.
        checkDialog()
        buttonClicker()
    }

    override fun onStart() { super.onStart()
        navigationWithPreferences()
    }

    /**
     * Left empty so the system back key neither finishes this screen nor returns to the test; the
     * user leaves through checkCardView or the bottom bar.
     */
    override fun onBackPressed() {}

    //======Functions======
    private fun toolbarOperations(){
        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    private fun navigationActions(){

        // Tints the filled school icon white to mark the school section as current, as in the
        // other school screens.
        val bttmNavView = findViewById<BottomNavigationView>(R.id.mainNavigationBar)
        bttmNavView.menu.findItem(R.id.schoolButton).icon =
            resources.getDrawable(R.mipmap.school_fill).apply { setTint(resources.getColor(R.color.colorWhite)) }

        findViewById<BottomNavigationView>(R.id.mainNavigationBar)
            .setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {

                override fun onNavigationItemSelected(item: MenuItem): Boolean {

                    when (item.itemId) {
                        R.id.schoolButton -> {
                            val intent = Intent(this@TestCheckActivity, MainActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        R.id.instructionsButton -> {
                            val intent = Intent(this@TestCheckActivity, InstructionsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        R.id.profileButton -> {
                            val intent = Intent(this@TestCheckActivity, ProfileActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        R.id.settingsButton -> {
                            val intent = Intent(this@TestCheckActivity, SettingsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                    }
                    // Returning true keeps the tapped item shown as selected.
                    return true
                }
            })
    }

    private fun setUpRecView(){
        val recView = findViewById<RecyclerView>(R.id.checkRecyclerView)
        val adapter = CheckRecViewAdapter(this@TestCheckActivity, testList!!)
        recView.apply {    //Basic RecView setting
            // The grid is marked non-clickable and disabled because it only displays the test
            // list.
            isClickable = false
            isEnabled = false
            layoutManager = GridLayoutManager(this@TestCheckActivity, 4)
            this.adapter = adapter
        }
    }

    private fun checkDialog(){
        val checkAlertToShow = Dialog(this)
        checkAlertToShow.requestWindowFeature(Window.FEATURE_NO_TITLE)
        checkAlertToShow.setCancelable(false) //prevent user from closing dialog on touching outside and on back button
        checkAlertToShow.setContentView(R.layout.custom_dialog)
        // A transparent window background lets only the custom_dialog layout show, without the
        // default dialog frame.
        checkAlertToShow.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dialogCardButton = checkAlertToShow.findViewById<CardView>(R.id.customDialogButton)
        val dialogButtonText = checkAlertToShow.findViewById<TextView>(R.id.customDialogText)
        val dialogTitle = checkAlertToShow.findViewById<TextView>(R.id.customDialogTitle)
        // A DialogType of true selects the success texts; false or a missing extra selects the
        // wrong-answer texts.
        if (intent.getBooleanExtra("DialogType", false)) {
            dialogTitle.text = this@TestCheckActivity.getString(R.string.check_alert_title)
            dialogButtonText.text = this@TestCheckActivity.getString(R.string.check_alert_text)
        } else {
            dialogTitle.text = this@TestCheckActivity.getString(R.string.check_alert_wrong_title)
            dialogButtonText.text = this@TestCheckActivity.getString(R.string.check_alert_wrong_text)
        }
        dialogCardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // This button is the only way to close the dialog, because the dialog is not
                // cancelable.
                checkAlertToShow.dismiss()
            }
        })
        checkAlertToShow.show()
    }

    private fun buttonClicker() {
        findViewById<CardView>(R.id.checkCardView)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {
                    val intent = Intent(this@TestCheckActivity, TestingSectionedActivity::class.java)
                    //Pass values to TestingSectionedActivity
                    intent.putExtra("HieroglyphLevel", hieroglyphLevel)
                    // navigateUpTo finishes this activity, and if a TestingSectionedActivity is
                    // already in the task, it returns to that instance instead of starting a new
                    // one.
                    navigateUpTo(intent)
                }
            })

        findViewById<ImageView>(R.id.instructionsButton)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {
                    // Shows the check_test_info hint as a long toast instead of navigating.
                    Toast.makeText(this@TestCheckActivity, this@TestCheckActivity.getString(R.string.check_test_info), Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun navigationWithPreferences(){
        //Shared Preferences For Navigation
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val navPrefEdit : SharedPreferences.Editor = navPref.edit()
        // Uses the same key as RememberActivity, so the value from whichever of the two screens
        // started last is the one kept.
        lastVisitedInSchool = "testCheckActivity"
        navPrefEdit.putString("lastVisitedInSchool", lastVisitedInSchool)
        navPrefEdit.apply()
    }

}
