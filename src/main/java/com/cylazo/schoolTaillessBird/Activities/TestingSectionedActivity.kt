/*
 * Shows the tests for one hieroglyph level as a sectioned list and opens a test when an item is
 * tapped. onCreate reads the level from the intent, builds the JSON URL for the app language and
 * starts AsyncTaskHandler, or shows a retry dialog when offline. onStart opens Realm and loads
 * user 1, that user's learned IDs for the level, and the level's full ID range. When the download
 * parses, jsonResult fills testList and attaches TestingSectionAdapter, whose clicks call
 * testItemClick. That method uses the onStart data: it splits the level into blocks of 20 IDs and
 * checks them against the learned list before starting TestingActivity.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylazo.schoolTaillessBird.Adapters.TestingSectionAdapter
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.Connector
import com.cylazo.schoolTaillessBird.Models.HieroglyphTest
import com.cylazo.schoolTaillessBird.Models.Key
import com.cylazo.schoolTaillessBird.Models.Meaning
import com.cylazo.schoolTaillessBird.Models.PopUpClass
import com.cylazo.schoolTaillessBird.Models.User
import com.cylazo.schoolTaillessBird.Models.readingKUNU
import com.cylazo.schoolTaillessBird.Models.readingONU
import com.cylazo.schoolTaillessBird.R
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup
import io.realm.Realm
import io.realm.RealmList
import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

class TestingSectionedActivity : AppCompatActivity() {

    /**
     * Level number from the HieroglyphLevel extra; it is 0 when the extra is absent, and 0 matches
     * none of the level cases below.
     */
    private var hieroglyphLevel: Int? = null
    private var lastVisitedInSchool: String? = null
    private var expertMode: Boolean? = null
    private lateinit var pref: SharedPreferences
    private lateinit var navPref: SharedPreferences

    private lateinit var realm: Realm
    /**
     * Parsed tests from the downloaded JSON; the adapter shows them, and the whole list is passed
     * to TestingActivity for either section.
     */
    private var testList = ArrayList<HieroglyphTest>()
    private var testType: Int? = null
    /**
     * URL prefix; onCreate appends the level number and .json. Languages other than en and ru keep
     * this en value.
     */
    private var urlToTest = "http://lessons-data.example/resources/schoolTaillessBird/dataJSON/en/en_hieroglyphsTestLevel-"
    private lateinit var levelURL: String
    private var userFromRealm = User()
    /**
     * Every hieroglyph ID of the current level, a contiguous range set by
     * getAllLevelHieroglyphsArray.
     */
    private var currentHieroglyphsList = ArrayList<Int>()
    /**
     * IDs of the block of 20 that a tapped section-0 item stands for; it is rebuilt on each click.
     */
    private var currentItemsList = ArrayList<Int>()
    private lateinit var chunkedHieroglyphsList: List<List<Int>>
    /**
     * The user's learned IDs for this level, read from Realm in onStart and compared with the
     * blocks in testItemClick.
     */
    private lateinit var learnedHieroglyph: RealmList<Int>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_testing_sectioned)

        toolbarOperations()
        navigationActions()

        hieroglyphLevel = intent.getIntExtra("HieroglyphLevel", 0)


        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val language = pref.getString("APP_LANGUAGE", "en")

        if (language == "en") urlToTest = "http://lessons-data.example/resources/schoolTaillessBird/dataJSON/en/en_hieroglyphsTestLevel-"
        if (language == "ru") urlToTest = "http://lessons-data.example/resources/schoolTaillessBird/dataJSON/ru/ru_hieroglyphsTestLevel-"

        // For example, level 3 with language ru gives the ru prefix followed by 3.json. The retry
        // dialog and doInBackground both read this field again.
        levelURL = "$urlToTest$hieroglyphLevel.json"

        if (Connector().isConnectedToNetwork(this)) {
            AsyncTaskHandler().execute(levelURL)
        } else {
            openAlertDialog()
        }
    }

    override fun onStart() {
        super.onStart()

        // Realm.init has to run before getDefaultInstance.
        Realm.init(this)
        // Opened on the first start only, and closed in onDestroy.
        if (!::realm.isInitialized) realm = Realm.getDefaultInstance()

        // This expects a User with id 1 to exist; findFirst returns null otherwise, and the cast
        // then throws.
        userFromRealm= realm.where<User>(User::class.java).equalTo("id", 1).findFirst() as User

        // Both lookups depend on hieroglyphLevel, which onCreate sets before onStart runs.
        getLearnedHieroglyphsArray()
        getAllLevelHieroglyphsArray()

        navigationWithPreferences()
    }


    override fun onDestroy() {
        // Closes the instance opened in onStart; after this, Realm objects such as userFromRealm
        // and learnedHieroglyph can no longer be read.
        realm.close()
        super.onDestroy()
    }

    override fun onBackPressed() {
        val goToMainActivity = Intent(this, MainActivity::class.java)
        // Returns to MainActivity through navigateUpTo instead of the default back behaviour; the
        // toolbar back button calls this too.
        navigateUpTo(goToMainActivity)
    }

    private fun toolbarOperations() {

        val myToolbar = findViewById<Toolbar>(R.id.toolbarMain)
        val lessonTitle = myToolbar.findViewById<TextView>(R.id.lessonTitle)

        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        hieroglyphLevel = intent.getIntExtra("HieroglyphLevel", 0)
        // The level fills the format argument of the title string.
        lessonTitle.text = getString(R.string.sectioned_activity_level, hieroglyphLevel)
    }

    private fun navigationActions() {
        val navigationBar = findViewById<BottomNavigationView>(R.id.mainNavigationBar)
        val menu: Menu = navigationBar.menu
        val mainMenuItem: MenuItem = menu.findItem(R.id.schoolButton)
        // The school item's icon is replaced with the filled version and tinted white to mark the
        // current section.
        val mainMenuIcon: Drawable = this.resources.getDrawable(R.mipmap.school_fill)
        mainMenuIcon.setTint(resources.getColor(R.color.colorWhite))
        mainMenuItem.icon = mainMenuIcon

        // Each item opens its screen with no transition animation, and this activity stays on the
        // back stack. Returning true lets the navigation bar show the item as selected.
        findViewById<BottomNavigationView>(R.id.mainNavigationBar).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.profileButton -> {
                    val goToProfileActivity = Intent(this, ProfileActivity::class.java)
                    startActivity(goToProfileActivity)
                    overridePendingTransition(0, 0)

                }
                R.id.instructionsButton -> {
                    val goToInstructionsActivity = Intent(this, InstructionsActivity::class.java)
                    startActivity(goToInstructionsActivity)
                    overridePendingTransition(0, 0)
                }
                R.id.schoolButton -> {
                    val goToSchoolActivity = Intent(this, MainActivity::class.java)
                    // Extra that MainActivity receives to choose its segmented button position.
                    goToSchoolActivity.putExtra("SegmentedButtonPosition", 1)
                    startActivity(goToSchoolActivity)
                    overridePendingTransition(0, 0)
                }
                R.id.settingsButton -> {
                    val goToSettingsActivity = Intent(this, SettingsActivity::class.java)
                    startActivity(goToSettingsActivity)
                    overridePendingTransition(0, 0)
                }
            }
            true
        }
        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener { onBackPressed() }
    }

    fun testItemClick(section: Int, position: Int) {
        // Without a subscription, only the pop-up is shown and no test opens.
        if (!userFromRealm.isBoughtSubscription) {
            val puc = PopUpClass(this, this)
            puc.showPopUpWindow(findViewById(R.id.sectionedTestingRecyclerView), this)
        } else {
            // Example: level 1 has 80 IDs, which gives four blocks of 20, and position picks one.
            // Level 5 has 185 IDs, so chunked gives nine blocks of 20 and one of 5. Position 8
            // then gets 25 IDs, blocks 8 and 9 together, and every other position gets its own
            // block.
            if (currentHieroglyphsList.size % 20 == 0) {
                chunkedHieroglyphsList = currentHieroglyphsList.chunked(20)
                currentItemsList = chunkedHieroglyphsList[position] as ArrayList<Int>
            } else {
                chunkedHieroglyphsList = currentHieroglyphsList.chunked(20)
                currentItemsList.clear()

                if (position != chunkedHieroglyphsList.size - 2) {
                    currentItemsList.addAll(chunkedHieroglyphsList[position])
                } else {
                    // The short last chunk is merged into the one before it
                    if (position == chunkedHieroglyphsList.size - 2)
                        currentItemsList.apply {
                            addAll(chunkedHieroglyphsList[chunkedHieroglyphsList.size - 2])
                            addAll(chunkedHieroglyphsList[chunkedHieroglyphsList.size - 1])
                        }

                }
            }

            testType = 0
            // expertMode is read again on every tap, so a change to the stored flag takes effect
            // on the next click.
            pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
            expertMode = pref.getBoolean("expertMode", false)

            // Section 0 is a per-block test. It opens only when every ID in the block is learned
            // or expertMode is on, and it sends the 1-based block number as testLevel with
            // TestType 0.
            sectionTests@ if (section == 0) {
                if (learnedHieroglyph.containsAll(currentItemsList) || expertMode!!) {
                    val goToTestingActivity = Intent(this, TestingActivity::class.java)
                    goToTestingActivity.putExtra("testLevel", position + 1)
                    goToTestingActivity.putParcelableArrayListExtra("testList", testList)
                    goToTestingActivity.putExtra("position", position)
                    goToTestingActivity.putExtra("HieroglyphLevel", hieroglyphLevel as Serializable)

                    goToTestingActivity.putExtra("TestType", testType!!)
                    startActivity(goToTestingActivity)
                } else Toast.makeText(this, getString(R.string.sectioned_test_toast), Toast.LENGTH_SHORT).show()
            }

            // Section 1 is the exam. It needs every ID of the whole level learned, unless
            // expertMode is on, and it sends testLevel 0 with TestType 1.
            if (section == 1) {
                if (learnedHieroglyph.containsAll(currentHieroglyphsList) || expertMode!!) {

                    val goToTestingActivity = Intent(this, TestingActivity::class.java)
                    goToTestingActivity.putExtra("testLevel", 0)
                    testType = 1

                    goToTestingActivity.putParcelableArrayListExtra("testList", testList)
                    goToTestingActivity.putExtra("position", position)
                    goToTestingActivity.putExtra("HieroglyphLevel", hieroglyphLevel as Serializable)

                    goToTestingActivity.putExtra("TestType", testType!!)
                    startActivity(goToTestingActivity)
                } else Toast.makeText(this, getString(R.string.sectioned_test_exam_toast), Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun getLearnedHieroglyphsArray() {
        // Only levels 1 to 6 assign learnedHieroglyph; for any other level the lateinit field
        // stays unset.
        when(hieroglyphLevel){
            1 -> learnedHieroglyph = userFromRealm.learnedArrayForLevel_1!!
            2 -> learnedHieroglyph = userFromRealm.learnedArrayForLevel_2!!
            3 -> learnedHieroglyph = userFromRealm.learnedArrayForLevel_3!!
            4 -> learnedHieroglyph = userFromRealm.learnedArrayForLevel_4!!
            5 -> learnedHieroglyph = userFromRealm.learnedArrayForLevel_5!!
            6 -> learnedHieroglyph = userFromRealm.learnedArrayForLevel_6!!
        }
    }

    private fun getAllLevelHieroglyphsArray(){
        // The list is cleared first because onStart runs again each time the screen returns, and
        // otherwise the range would be added twice.
        currentHieroglyphsList.clear()
        when(hieroglyphLevel){
            // Ranges are inclusive and follow on from one another; the six levels hold 80, 160,
            // 200, 200, 185 and 181 IDs.
            1 -> currentHieroglyphsList.addAll(1..80)
            2 -> currentHieroglyphsList.addAll(81..240)
            3 -> currentHieroglyphsList.addAll(241..440)
            4 -> currentHieroglyphsList.addAll(441..640)
            5 -> currentHieroglyphsList.addAll(641..825)
            6 -> currentHieroglyphsList.addAll(826..1006)
        }
    }

    private fun navigationWithPreferences() {

        // Records this screen as the last one visited in the school part; apply writes the value
        // in the background.
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val navEditor = navPref.edit()

        lastVisitedInSchool = "testSectionedActivity"
        navEditor.putString("lastVisitedInSchool", lastVisitedInSchool)
        navEditor.apply()
    }


    private fun openAlertDialog(){

        // The dialog is not cancelable, so only its button closes it.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val customDialogButtonCV = dialog.findViewById<CardView>(R.id.customDialogButton)
        val customDialogText = dialog.findViewById<TextView>(R.id.customDialogText)
        val customDialogTitle = dialog.findViewById<TextView>(R.id.customDialogTitle)
        val dialogButtonTextView = dialog.findViewById<TextView>(R.id.dialogButtonTextView)


        customDialogTitle.text = getString(R.string.internet_alert_title)
        customDialogText.text = getString(R.string.internet_alert_text)
        dialogButtonTextView.text = getString(R.string.internet_alert_button)

        // Tapping retries. If still offline, a new dialog replaces this one; otherwise the
        // download starts again and the dialog closes.
        customDialogButtonCV.setOnClickListener {
            if (!Connector().isConnectedToNetwork(this)){
                dialog.dismiss()
                openAlertDialog()
            } else {
                AsyncTaskHandler().execute(levelURL)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Downloads levelURL off the main thread, then parses the result and builds the list on the
     * main thread. As an inner class it reaches the activity's views and fields directly.
     */
    @SuppressLint("StaticFieldLeak")
    inner class AsyncTaskHandler : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            val progressBar = findViewById<ProgressBar>(R.id.progressBarMain)
            // The progress bar is shown here and hidden in onPostExecute whatever the outcome.
            progressBar.visibility = View.VISIBLE
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String?): String? {

            // Uses the levelURL field; the URL passed to execute is not read.
            val connection = URL(levelURL).openConnection() as HttpURLConnection

            return try {
                connection.connect()
                // Reads the whole body as UTF-8 text, and use closes both the stream and the
                // reader.
                connection.inputStream.use { it.reader().use { reader -> reader.readText() } }
            } catch (e: IOException) {
                // A timeout, a dropped connection or an error status gives null, and
                // onPostExecute offers the retry dialog.
                null
            } finally {
                connection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val progressBar = findViewById<ProgressBar>(R.id.progressBarMain)
            progressBar.visibility = View.INVISIBLE
            try {
                // A failed download and malformed or incomplete JSON both lead to the retry
                // dialog; a JSONException thrown inside jsonResult is caught here.
                if (result == null) openAlertDialog() else jsonResult(result)
            } catch (e: JSONException) {
                openAlertDialog()
            }
        }

        private fun jsonResult(jsonString: String?) {
            val jsonArray = JSONArray(jsonString)
            // Entries kept from a parse that failed part way are dropped before a retry refills
            // the list.
            testList.clear()

            for (i in 0 until jsonArray.length()) {

                // Every field below is required: getInt, getString, getBoolean and getJSONArray
                // throw JSONException when a key is missing or has the wrong type.
                val jsonTestObject = jsonArray.getJSONObject(i)
//              Hieroglyph info
                val hieroglyphTestID = jsonTestObject.getInt("hieroglyphID")
                val hieroglyphTestName = jsonTestObject.getString("hieroglyph")
                val hieroglyphTestImage = jsonTestObject.getString("hieroglyphImage")
                val examination = jsonTestObject.getBoolean("examination")
//              Meaning/reading/key array
                val meaningArray = ArrayList<Meaning>()
                val readingONUArray = ArrayList<readingONU>()
                val readingKUNUArray = ArrayList<readingKUNU>()
                val keyArray = ArrayList<Key>()

                // The four option arrays share one shape, text, correctAnswer and checked, and
                // each keeps its JSON order.
                val meaningListArray = jsonTestObject.getJSONArray("meaning")
                for (m in 0 until meaningListArray.length()) {
                    val meaningObject = meaningListArray.getJSONObject(m)
                    val meaning = meaningObject.getString("text")
                    val meaningCA = meaningObject.getBoolean("correctAnswer")
                    val meaningChecked = meaningObject.getBoolean("checked")
                    meaningArray.add(Meaning(meaning, meaningCA, meaningChecked))
                }

                val readingONUListArray = jsonTestObject.getJSONArray("readingONU")
                for (u in 0 until readingONUListArray.length()) {
                    val readingONUObject = readingONUListArray.getJSONObject(u)
                    val readingONUText = readingONUObject.getString("text")
                    val readingONUCA = readingONUObject.getBoolean("correctAnswer")
                    val readingONUChecked = readingONUObject.getBoolean("checked")
                    readingONUArray.add(readingONU(readingONUText, readingONUCA, readingONUChecked))
                }

                val readingKUNUListArray = jsonTestObject.getJSONArray("readingKUNU")
                for (k in 0 until readingKUNUListArray.length()) {
                    val readingKUNUObj = readingKUNUListArray.getJSONObject(k)
                    val readingKUNUText = readingKUNUObj.getString("text")
                    val readingKUNUCA = readingKUNUObj.getBoolean("correctAnswer")
                    val readingKUNUChecked = readingKUNUObj.getBoolean("checked")
                    readingKUNUArray.add(readingKUNU(readingKUNUText, readingKUNUCA, readingKUNUChecked))
                }

                val keyListArray = jsonTestObject.getJSONArray("key")
                for (key in 0 until keyListArray.length()) {
                    val keyObject = keyListArray.getJSONObject(key)
                    val keyText = keyObject.getString("text")
                    val keyCA = keyObject.getBoolean("correctAnswer")
                    val keyChecked = keyObject.getBoolean("checked")
                    keyArray.add(Key(keyText, keyCA, keyChecked))
                }

                // Tests appear in testList in the same order as in the JSON array.
                testList.add(HieroglyphTest(hieroglyphTestID, hieroglyphTestName, hieroglyphTestImage, examination, meaningArray, readingONUArray, readingKUNUArray, keyArray))
            }


            val listGridRecyclerView = findViewById<RecyclerView>(R.id.testRecView)
            // The adapter reports a section and a position, and testItemClick maps these to a
            // block of IDs or to the exam.
            val sectionedTestingAdapter = TestingSectionAdapter(testList, this@TestingSectionedActivity, hieroglyphLevel!!) { section: Int, position: Int ->
                testItemClick(section, position)
            }
            // A single column; SectionedSpanSizeLookup supplies each row's span size from the
            // sectioned adapter.
            val sectionGridLayoutManager = GridLayoutManager(this@TestingSectionedActivity, 1)
            sectionGridLayoutManager.apply {
                spanSizeLookup = SectionedSpanSizeLookup(sectionedTestingAdapter, sectionGridLayoutManager)
            }
            listGridRecyclerView.apply {
                layoutManager = sectionGridLayoutManager
                adapter = sectionedTestingAdapter
            }
        }
    }
}//MainClass end
