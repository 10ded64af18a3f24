/*
 * Shows one level's hieroglyphs in a sectioned four-column grid, loads them as a JSON array over
 * HTTP, and marks the ones the stored user has learned. onCreate reads the level from the
 * launching intent, styles the toolbar, spinner and bottom bar, then loads the Realm user with id
 * 1 and takes that level's learned list. onStart builds the level URL from the language preference
 * and restores the saved scroll position. It then starts AsyncTaskHandler, or shows a retry dialog
 * while offline. The task fills itemList and, back on the main thread, builds the adapter,
 * attaches ScrollListener and scrolls to the saved position. ScrollListener and onStart share the
 * "RecyclerViewPosition" value in the "navigationPreferences" file.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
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
import com.cylazo.schoolTaillessBird.Adapters.SectionAdapter
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.Connector
import com.cylazo.schoolTaillessBird.Models.HieroglyphInfo
import com.cylazo.schoolTaillessBird.Models.User
import com.cylazo.schoolTaillessBird.R
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup

import io.realm.Realm
import io.realm.RealmList

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONException

class SectionedActivity: AppCompatActivity() {

    lateinit var adapter: SectionAdapter
    var secRecView: RecyclerView? = null
    /**
     * Filled from the "HieroglyphLevel" intent extra, which defaults to 0; only levels 1 to 6
     * assign learnedHieroglyph and a ring colour, so the screen needs a level in that range.
     */
    private var hieroglyphLevel: Int? = null
    private var layoutManager: GridLayoutManager? = null
    /**
     * The adapter shows this same list and sectionedItemClick looks items up in it; jsonResult
     * clears it before refilling, so a retried load or a second onStart does not double the items.
     */
    private val itemList: ArrayList<HieroglyphInfo> = arrayListOf()
    private var lastVisitedInSchool: String? = null
    private var lastVisitedLevel: Int? = null
    private var navPref: SharedPreferences? = null
    private lateinit var realm: Realm
    private lateinit var learnedHieroglyph: RealmList<Int>
    /**
     * Read from preferences in onStart but applied only once the grid exists, at the end of
     * jsonResult.
     */
    var scrollPosition = 0
    /**
     * Base prefix only; onStart replaces it by language and then appends the level number and
     * ".json".
     */
    private var url = "https://content-host.example/resources/schoolTaillessBird/dataJSON/en/" +
            "en_hieroglyphsLevel-"
    private var levelUrl = ""
    /**
     * A placeholder until onCreate replaces it with the stored user whose id is 1.
     */
    private var userFromRealm: User = User()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sectioned)

        // toolbarOperations must run first because it sets hieroglyphLevel, and setProgressBar
        // reads that value to pick a ring colour.
        toolbarOperations()
        setProgressBar()
        navigationActions()

        Realm.init(this)
        realm = Realm.getDefaultInstance()

        val queryUser = realm.where(User::class.java)
        // The !! makes this throw if no user with id 1 exists, so that record must be stored
        // before this screen opens.
        userFromRealm = queryUser.equalTo("id", 1).findFirst()!!
        // Runs after userFromRealm is loaded because it reads the per-level lists from that user.
        getLearnedHieroglyphsArray()
    }

    override fun onStart() {
        super.onStart()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val lang = pref.getString("APP_LANGUAGE", "en")

        // Any other language value leaves url unchanged, and url starts out as the English prefix.
        if (lang == "en") {
            url = "https://content-host.example/resources/schoolTaillessBird/dataJSON/en/en_hieroglyphsLevel-"
        } else if (lang == "ru") {
            url = "https://content-host.example/resources/schoolTaillessBird/dataJSON/ru/ru_hieroglyphsLevel-"
        }

        hieroglyphLevel = this.intent.getIntExtra("HieroglyphLevel", 0)

        // For example, level 3 with "ru" gives the ru folder's "ru_hieroglyphsLevel-3.json".
        levelUrl = "$url$hieroglyphLevel.json"

        if (navPref == null)
            navPref = this.getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)

        // The last position saved by ScrollListener, or 0 when nothing has been saved yet.
        scrollPosition = navPref!!.getInt("RecyclerViewPosition", 0)

        val connection = Connector().isConnectedToNetwork(this)

        // When offline no load starts here; the dialog's button starts it once a connection
        // appears.
        if (connection) {
            AsyncTaskHandler().execute(levelUrl)
        } else {
            openAlertDialog()
        }
        // Runs whether or not the load started, so this screen and level are recorded as last
        // visited even while offline.
        navigationWithPreferences()
    }

    override fun onDestroy() {
        // userFromRealm and learnedHieroglyph both come from this instance, which onCreate opened.
        realm.close()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The toolbar back button also calls onBackPressed, so both it and system back end at
        // MainActivity.
        this.navigateUpTo(Intent(this, MainActivity::class.java))
    }

    private fun toolbarOperations() {
        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        val lessonTitle = toolbar.findViewById<TextView>(R.id.lessonTitle)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Set here first because onCreate calls this before setProgressBar and
        // getLearnedHieroglyphsArray, and both branch on the level.
        hieroglyphLevel = this.intent.getIntExtra("HieroglyphLevel", 0)
        lessonTitle.text = getString(R.string.sectioned_activity_level, hieroglyphLevel)

        val infoButton = findViewById<ImageView>(R.id.infoButton)
        infoButton.setOnClickListener {
            Toast.makeText(this, getString(R.string.sectioned_activity_toast),
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun getLearnedHieroglyphsArray() {
        // hieroglyphLevel must be 1 to 6 here; any other value assigns nothing, and
        // learnedHieroglyph stays uninitialised until jsonResult reads it.
        when(hieroglyphLevel) {
            1 -> { learnedHieroglyph = userFromRealm.learnedArrayForLevel_1!! }
            2 -> { learnedHieroglyph = userFromRealm.learnedArrayForLevel_2!! }
            3 -> { learnedHieroglyph = userFromRealm.learnedArrayForLevel_3!! }
            4 -> { learnedHieroglyph = userFromRealm.learnedArrayForLevel_4!! }
            5 -> { learnedHieroglyph = userFromRealm.learnedArrayForLevel_5!! }
            6 -> { learnedHieroglyph = userFromRealm.learnedArrayForLevel_6!! }
        }
    }

    private fun navigationActions() {
        val navBar = findViewById<BottomNavigationView>(R.id.mainNavigationBar)
        val menuItem = navBar.menu.findItem(R.id.schoolButton)
        // Marks the school tab as the current one by swapping in its filled icon, tinted white.
        val drawableDisable = resources.getDrawable(R.mipmap.school_fill)
        val colorWhite = resources.getColor(R.color.colorWhite)
        drawableDisable.setTint(colorWhite)
        menuItem.icon = drawableDisable

        // Each tab starts its activity with transitions switched off, and returning true lets the
        // bar show the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.mainNavigationBar)
            .setOnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.profileButton -> {
                        val intent = Intent(this, ProfileActivity::class.java)
                        this.startActivity(intent)
                        this.overridePendingTransition(0, 0)
                    }
                    R.id.instructionsButton -> {
                        val intent = Intent(this, InstructionsActivity::class.java)
                        this.startActivity(intent)
                        this.overridePendingTransition(0, 0)
                    }
                    R.id.schoolButton -> {
                        val intent = Intent(this, MainActivity::class.java)
                        this.startActivity(intent)
                        this.overridePendingTransition(0, 0)
                    }
                    R.id.settingsButton -> {
                        val intent = Intent(this, SettingsActivity::class.java)
                        this.startActivity(intent)
                        this.overridePendingTransition(0, 0)
                    }
                }
                true
            }
        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener { this.onBackPressed() }
    }

    private fun setProgressBar() {
        val spinner = findViewById<ProgressBar>(R.id.progressBar)

        // Levels 3 to 6 share the green ring; any other level keeps the layout's default drawable.
        when(hieroglyphLevel) {
            1 -> spinner.indeterminateDrawable = getDrawable(R.drawable.spinner_ring_red)
            2 -> spinner.indeterminateDrawable = getDrawable(R.drawable.spinner_ring_gold)
            3 -> spinner.indeterminateDrawable = getDrawable(R.drawable.spinner_ring_green)
            4 -> spinner.indeterminateDrawable = getDrawable(R.drawable.spinner_ring_green)
            5 -> spinner.indeterminateDrawable = getDrawable(R.drawable.spinner_ring_green)
            6 -> spinner.indeterminateDrawable = getDrawable(R.drawable.spinner_ring_green)
        }
    }

    // Stores the current grid position so the list can be restored when the screen is reopened.
    class ScrollListener(con: Context, private val activity: Activity, recView:
        RecyclerView): RecyclerView.OnScrollListener() {

        private var recyclerView: RecyclerView = recView
        private var context: Context = con
        private var navPref: SharedPreferences? = null

        /**
         * Every state change saves the first fully visible position. At the bottom that value is
         * then overwritten with the last fully visible position, so reopening at the end restores
         * the final row.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when(newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> saveRecViewPosition(false)
                RecyclerView.SCROLL_STATE_IDLE -> saveRecViewPosition(false)
                RecyclerView.SCROLL_STATE_SETTLING -> saveRecViewPosition(false)
            }
            // canScrollVertically(1) is false once the list cannot move further down.
            if (!recyclerView.canScrollVertically(1)) {
                saveRecViewPosition(true)
            }
        }

        private fun saveRecViewPosition(end: Boolean) {
            if (!end) {
                val manager = recyclerView.layoutManager as GridLayoutManager
                // GridLayoutManager returns RecyclerView.NO_POSITION (-1) when no item is fully
                // visible, and that value is stored as it is.
                var recyclerViewPosition = manager.findFirstCompletelyVisibleItemPosition()
                navPref = activity.getSharedPreferences("navigationPreferences", Context
                    .MODE_PRIVATE)
                val editor = navPref!!.edit()
                // This is the same key that onStart reads into scrollPosition; apply writes in the
                // background.
                editor.putInt("RecyclerViewPosition", recyclerViewPosition)
                editor.apply()
            } else {
                val manager = recyclerView.layoutManager as GridLayoutManager
                var recyclerViewPosition = manager.findLastCompletelyVisibleItemPosition()
                navPref = activity.getSharedPreferences("navigationPreferences", Context
                    .MODE_PRIVATE)
                val editor = navPref!!.edit()
                editor.putInt("RecyclerViewPosition", recyclerViewPosition)
                editor.apply()
            }
        }
    }

    internal fun sectionedItemClick(item: HieroglyphInfo) {
        // indexOf compares with equals, so an item that is not in itemList gives -1.
        val indexOfItem = itemList.indexOf(item)
        val intent = Intent(this, HieroglyphActivity::class.java)
        intent.putExtra("CurrentItem", indexOfItem)
        // The whole list goes with the intent, so the receiving screen gets both the list and the
        // start index.
        intent.putExtra("ItemList", itemList)
        this.startActivity(intent)
    }

    private fun navigationWithPreferences() {
        // Reassigns the navPref that onStart already set, using the same file.
        navPref = this.getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val editor = navPref!!.edit()
        lastVisitedInSchool = "sectionedActivity"
        lastVisitedLevel = hieroglyphLevel
        editor.putString("lastVisitedInSchool", lastVisitedInSchool)
        // hieroglyphLevel was set in onCreate, so the !! holds here.
        editor.putInt("lastVisitedLevel", lastVisitedLevel!!)
        editor.apply()
    }

    private fun openAlertDialog() {
        var dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so back presses and outside taps do nothing and the button is the only
        // way out.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.custom_dialog)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val buttonLayout = dialog.findViewById<CardView>(R.id.customDialogButton)
        val bodyLayout = dialog.findViewById<TextView>(R.id.customDialogText)
        val titleLayout = dialog.findViewById<TextView>(R.id.customDialogTitle)
        val buttonTextLayout = dialog.findViewById<TextView>(R.id.dialogButtonTextView)
        titleLayout.text = getString(R.string.internet_alert_title)
        bodyLayout.text = getString(R.string.internet_alert_text)
        buttonTextLayout.text = getString(R.string.internet_alert_button)

        buttonLayout.setOnClickListener{
            val connection = Connector().isConnectedToNetwork(this)

            // While still offline, this dialog closes and a fresh one opens, repeating until a
            // connection appears.
            if(!connection) {
                dialog.dismiss()
                openAlertDialog()
            } else {
                // Reuses the levelUrl built in onStart; a new AsyncTaskHandler is needed because
                // an AsyncTask instance can execute only once.
                AsyncTaskHandler().execute(levelUrl)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * An inner class, so it can reach the activity's views, levelUrl, itemList and adapter fields.
     */
    inner class AsyncTaskHandler : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            val progressBar = findViewById<ProgressBar>(R.id.progressBarMain)
            progressBar.visibility = View.VISIBLE
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String?): String? {
            // Reads the levelUrl field rather than params, so the argument passed to execute is
            // not used.
            val url = URL(levelUrl)
            val urlConnection = url.openConnection() as HttpURLConnection
            try {
                urlConnection.connect()
                // use closes the stream after readText has taken the whole body as one string.
                return urlConnection.inputStream.use { it.bufferedReader().readText() }
            } catch (e: IOException) {
                // A dropped connection or an error status gives null, and onPostExecute offers the
                // retry dialog.
                return null
            } finally {
                // Runs after success and failure alike.
                urlConnection.disconnect()
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val progressBar = findViewById<ProgressBar>(R.id.progressBarMain)
            if(progressBar.visibility == View.VISIBLE) {
                progressBar.visibility = View.INVISIBLE
            }
            try {
                // Runs on the main thread, so jsonResult can touch views; a null result and
                // malformed JSON both end in the retry dialog.
                if (result == null) openAlertDialog() else jsonResult(result)
            } catch (e: JSONException) {
                openAlertDialog()
            }
        }

        private fun jsonResult(json: String?) {
            // The top level must be an array, and each element an object with all seventeen keys
            // below. getInt and getString throw JSONException on a missing key, and onPostExecute
            // catches it.
            val jsonArray = JSONArray(json)
            itemList.clear()

            for(i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                itemList.add(HieroglyphInfo(
                    jsonObject.getInt("hieroglyphID"),
                    jsonObject.getInt("hieroglyphLevel"),
                    jsonObject.getString("hieroglyph"),
                    jsonObject.getString("primaryValue"),
                    jsonObject.getString("additionalValue"),
                    jsonObject.getString("memorizingHieroglyph"),
                    jsonObject.getString("imageToRemember"),
                    jsonObject.getString("logicalChain"),
                    jsonObject.getString("hieroglyphImage"),
                    jsonObject.getString("hieroglyphHistory"),
                    jsonObject.getString("descriptionForHistory"),
                    jsonObject.getString("animationWriting"),
                    jsonObject.getString("descriptionOfWriting"),
                    jsonObject.getString("textFrequency"),
                    jsonObject.getString("hieroglyphKey"),
                    jsonObject.getString("readingONU"),
                    jsonObject.getString("readingKUNU")))
            }

            val con = this@SectionedActivity
            secRecView = findViewById(R.id.sectionedRecView)
            adapter = SectionAdapter(itemList, con.applicationContext, userFromRealm
                .isBoughtSubscription, learnedHieroglyph, hieroglyphLevel!!, con,
                { item -> sectionedItemClick(item) })
            // Four columns; the span lookup gives each position a span drawn from the adapter's
            // sections.
            layoutManager = GridLayoutManager(con, 4)
            val sectionedSpanSizeLookup = SectionedSpanSizeLookup(adapter, layoutManager)
            layoutManager!!.spanSizeLookup = sectionedSpanSizeLookup
            secRecView!!.layoutManager = layoutManager
            secRecView!!.adapter = adapter

            // Each successful load adds another listener to the view, which is looked up again
            // here.
            val scrollListener = ScrollListener(con.applicationContext, con, secRecView!!)
            secRecView!!.addOnScrollListener(scrollListener)
            // Must come after the adapter is set so the saved position exists; a saved 12, for
            // example, brings position 12 into view.
            secRecView!!.layoutManager!!.scrollToPosition(scrollPosition)
        }
    }
}
