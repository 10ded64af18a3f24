/*
 * Shows the home screen's grid of level tiles and sends a tap to a study or testing screen,
 * depending on the segmented control. onCreate sets up the toolbar, Realm, first-launch data and
 * app language, then the bottom navigation. onStart saves navigation preferences, connects to Play
 * Billing, loads the Realm user with id 1, and then either fills the level grid or shows a
 * blocking no-internet dialog. The billing callback posts the subscription result to the main
 * thread. That result is written to the Realm user and, when the user has a phone number, to that
 * user's Firestore document. firstTimeStart must create user 1 before onStart reads it.
 */
package com.cylazo.schoolTaillessBird

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.os.ConfigurationCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.cylazo.schoolTaillessBird.Activities.InstructionsActivity
import com.cylazo.schoolTaillessBird.Activities.ProfileActivity
import com.cylazo.schoolTaillessBird.Activities.SectionedActivity
import com.cylazo.schoolTaillessBird.Activities.SettingsActivity
import com.cylazo.schoolTaillessBird.Activities.TestingSectionedActivity
import com.cylazo.schoolTaillessBird.Adapters.MainAdapter
import com.cylazo.schoolTaillessBird.Models.Connector
import com.cylazo.schoolTaillessBird.Models.HieroglyphInfo
import com.cylazo.schoolTaillessBird.Models.PopUpClass
import com.cylazo.schoolTaillessBird.Models.User
import io.realm.Realm
import io.realm.kotlin.where
import java.util.ArrayList
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Opened in onCreate, reopened by both subscription helpers, and closed once in onDestroy.
     */
    private lateinit var realm: Realm

    /**
     * Built anew on each onStart, then ended and set to null in onDestroy.
     */
    internal var billingClient: BillingClient? = null

    private var navPref: SharedPreferences? = null
    /**
     * Never changed in this class, so navigationWithPreferences always stores 0 for it.
     */
    private var segmentedButtonPosition: Int = 0
    private var lastVisitedInSchool: String? = null

    /**
     * Loaded in onStart. changeSubscriptionState replaces it with a detached copy, so it holds a
     * snapshot rather than a live Realm object.
     */
    private var userFromRealm: User? = null
    private val popUpClass = PopUpClass(this, this)

    private var isBoughtSubscription: Boolean? = null

    private val itemList = ArrayList<HieroglyphInfo>()

    private var levelUrl: Int? = null

    val pathToDataJSON = "http://content-host.example/resources/schoolTaillessBird/dataJSON/"
    val pathToDataImg = "http://content-host.example/resources/schoolTaillessBird/dataImg/"

    private val url =
        pathToDataJSON + "hieroglyphsLevel-"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbarOperations()
        Realm.init(this)
        realm = Realm.getDefaultInstance()

        firstTimeStart()
        getCurrentLocale()

        navigationActions()
    }

    /**
     * Each call makes a new Handler on the main looper, so posted work runs on the UI thread that
     * owns this activity's views and Realm instance.
     */
    internal fun findUiHandler() = Handler(Looper.getMainLooper())

    /**
     * Runs on every return to this screen, so the billing query and the grid load repeat each
     * time.
     */
    override fun onStart() {
        super.onStart()

        navigationWithPreferences()
        val connector = Connector()
        val connected = connector.isConnectedToNetwork(this)

        // The purchase-update listener ignores its arguments. Here the subscription state comes
        // only from the query in the setup callback.
        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases().setListener { _, _ -> }.build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResponse: BillingResult) {
                val responseCode: Int = billingResponse.responseCode
                // On any other setup result, the stored subscription flag is left unchanged.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Subs

                    billingClient?.queryPurchasesAsync(
                        BillingClient.SkuType.SUBS
                    ) { _, purchaseList ->

                        findUiHandler().post {
                            // An empty subscription list counts as not subscribed, and one or more
                            // entries count as subscribed. The local Realm flag is updated first,
                            // then the Firestore copy.
                            if (purchaseList.isEmpty()) {
                                changeSubscriptionState(false)
                                changeSubscriptionStateInFirebase(false)
                            } else {
                                changeSubscriptionState(true)
                                changeSubscriptionStateInFirebase(true)
                            }
                        }
                    }
                }
            }
        })

        val query = realm.where<User>()
        // Relies on the row seeded by firstTimeStart; the !! throws if user 1 is missing. The
        // posted billing result can only run after onStart returns, so it later overwrites both
        // this field and the row.
        userFromRealm = query.equalTo("id", 1).findFirst()!!

        isBoughtSubscription = userFromRealm!!.isBoughtSubscription

        if (navPref == null)
            navPref = getSharedPreferences("navigationPreferences", MODE_PRIVATE)

        val editor = navPref!!.edit()

        // Resets the saved list position to 0 each time this screen starts.
        editor.putInt("RecyclerViewPosition", 0)
        editor.apply()

        // Only the first connectivity check decides this. If offline, the dialog's button loads
        // the grid once the network is back.
        if (connected)
            loadMainRecyclerView()

        else
            openAlertDialog()
    }

    /**
     * The firstStart flag defaults to true, so this body runs once per install, until the flag is
     * cleared.
     */
    private fun firstTimeStart() {
        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val edit = pref.edit()
        if (pref.getBoolean("firstStart", true)) {

            edit.putBoolean("firstStart", false)
            edit.apply()

            // Creates user 1 with the subscription flag set to true. onStart and both subscription
            // helpers look up this id.
            realm.beginTransaction()
            val userForRealm = User()
            userForRealm.apply {
                id = 1
                isBoughtSubscription = true
            }
            realm.copyToRealm(userForRealm)
            realm.commitTransaction()

            val prefApp = PreferenceManager.getDefaultSharedPreferences(this)
            val editorApp = prefApp.edit()
            val locale =
                ConfigurationCompat.getLocales(resources.configuration).get(0)
            Log.d("LOCALE", locale.toString())
            when {
                // Matches by substring on the device locale. For example, "ru_RU" stores "ru",
                // while "de_DE" falls through and stores "en".
                locale.toString().contains("en") -> editorApp.putString("APP_LANGUAGE", "en")
                    .apply()
                locale.toString().contains("ru") -> editorApp.putString("APP_LANGUAGE", "ru")
                    .apply()
                else -> editorApp.putString("APP_LANGUAGE", "en").apply()
            }
        }
    }

    /**
     * Selects the school item before the listener is attached, so that selection triggers no
     * navigation.
     */
    private fun navigationActions() {
        findViewById<BottomNavigationView>(R.id.mainNavigationBar).selectedItemId =
            R.id.schoolButton

        val navView: BottomNavigationView = findViewById(R.id.mainNavigationBar)
        val menu: Menu = navView.menu
        val menuItem: MenuItem = menu.findItem(R.id.schoolButton)
        // Swaps the school item's icon for the filled drawable, tinted white.
        val schoolIcon = resources.getDrawable(R.mipmap.school_fill)
        schoolIcon.setTint(resources.getColor(R.color.colorWhite))
        menuItem.icon = schoolIcon

        findViewById<BottomNavigationView>(R.id.mainNavigationBar).setOnNavigationItemSelectedListener(
            object :
                BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    // Each other item opens its own activity with no transition animation. The
                    // school item does nothing, because this is the school screen.
                    when (item.itemId) {
                        R.id.instructionsButton -> {
                            val intent = Intent(this@MainActivity, InstructionsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        R.id.schoolButton -> {
                        }
                        R.id.profileButton -> {
                            val intent = Intent(this@MainActivity, ProfileActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                        R.id.settingsButton -> {
                            val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(0, 0)
                        }
                    }

                    // Returning true lets the tapped item show as selected for every id.
                    return true
                }
            })
    }

    private fun toolbarOperations() {
        val toolbar: Toolbar = findViewById(R.id.toolbarMain)
        val lessonTitle: TextView = toolbar.findViewById(R.id.lessonTitle)
        val brilliantIcon: ImageView = findViewById(R.id.brilliantImage)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        lessonTitle.text = getString(R.string.main_activity_levels)

        brilliantIcon.setOnClickListener {

            // The popup appears only when the current user is not subscribed. Clicks rely on
            // userFromRealm having been loaded in onStart.
            if (!userFromRealm!!.isBoughtSubscription)
                popUpClass.showPopUpWindow(it, this@MainActivity)
        }
    }

    private fun mainAdapterItemClick(item: Int) {
        val segmentedButton = findViewById<SegmentedButtonGroup>(R.id.mainSegmentedButton)
        // Position 0 opens study and position 1 opens testing, both with the same
        // "HieroglyphLevel" extra. Any other position does nothing.
        when (segmentedButton.position) {
            0 -> {
                val lessonActivity = Intent(this, SectionedActivity::class.java)
                lessonActivity.putExtra("HieroglyphLevel", item)
                startActivity(lessonActivity)
            }

            1 -> {
                val intent = Intent(this, TestingSectionedActivity::class.java)
                intent.putExtra("HieroglyphLevel", item)
                startActivity(intent)
            }
        }
    }

    /**
     * Pictures and tags are paired by index, so both lists must stay the same length and order.
     */
    private fun loadMainRecyclerView() {
        val mainRecyclerView: RecyclerView = findViewById(R.id.mainRecyclerView)
        val pictures = ArrayList<Int>()
        val tags = ArrayList<String>()

        pictures.add(R.drawable.level_1)
        pictures.add(R.drawable.level_2)
        pictures.add(R.drawable.level_3)
        pictures.add(R.drawable.level_4)
        pictures.add(R.drawable.level_5)
        pictures.add(R.drawable.level_6)

        tags.add(getString(R.string.main_activity_first_level))
        tags.add(getString(R.string.main_activity_second_level))
        tags.add(getString(R.string.main_activity_third_level))
        tags.add(getString(R.string.main_activity_fourth_level))
        tags.add(getString(R.string.main_activity_fifth_level))
        tags.add(getString(R.string.main_activity_sixth_level))

        // Two columns lay the six tiles out as three rows.
        mainRecyclerView.layoutManager = GridLayoutManager(this, 2)
        mainRecyclerView.adapter = MainAdapter(pictures, tags) { mainAdapterItemClick(it) }
    }

    /**
     * Records this screen as the last one visited in the school section, along with the segmented
     * position.
     */
    private fun navigationWithPreferences() {
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val editor = navPref!!.edit()

        lastVisitedInSchool = "mainActivity"

        editor.putString("lastVisitedInSchool", lastVisitedInSchool)
        editor.putInt("segmentedButtonPosition", segmentedButtonPosition)
        editor.apply()
    }

    /**
     * Builds the no-internet dialog. Because it cannot be cancelled, its button is the only way
     * out.
     */
    private fun openAlertDialog() {

        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)

        dialog.setContentView(R.layout.custom_dialog)

        // The transparent window background leaves only the custom layout's own drawing visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val button: CardView = dialog.findViewById(R.id.customDialogButton)
        val dialogText: TextView = dialog.findViewById(R.id.customDialogText)
        val dialogTitle: TextView = dialog.findViewById(R.id.customDialogTitle)
        val buttonText: TextView = dialog.findViewById(R.id.dialogButtonTextView)

        dialogTitle.text = getString(R.string.internet_alert_title)
        dialogText.text = getString(R.string.internet_alert_text)
        buttonText.text = getString(R.string.internet_alert_button)

        button.setOnClickListener {

            val connector = Connector()

            // While still offline, the button dismisses this dialog and opens a fresh one. Once
            // online, it loads the grid before dismissing.
            if (!connector.isConnectedToNetwork(this)) {
                dialog.dismiss()
                openAlertDialog()
            } else {
                loadMainRecyclerView()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Reads APP_LANGUAGE (default "en") and writes it back, so the key always exists afterwards.
     * It then applies that language to the default Locale and the base resources. Strings read
     * before this call in onCreate, such as the toolbar title, use the previous configuration.
     */
    private fun getCurrentLocale() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        val currentLocale =
            pref.getString("APP_LANGUAGE", "en")
        editor.putString("APP_LANGUAGE", currentLocale).apply()

        val locale = Locale(currentLocale)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
    }

    /**
     * Mirrors the subscription flag into the Firestore "Users" document whose id is the user's
     * phone number.
     */
    internal fun changeSubscriptionStateInFirebase(subsState: Boolean) {
        val db = FirebaseFirestore.getInstance()

        // Falls back to reading user 1 from Realm when called before onStart has loaded it.
        if (userFromRealm == null) {
            Realm.init(this)
            realm = Realm.getDefaultInstance()
            val query = realm.where<User>()
            this.userFromRealm = query.equalTo("id", 1).findFirst()
        }

        // Phone must be non-null here, and an empty phone skips the Firestore write entirely.
        if (userFromRealm!!.phone!!.isNotEmpty()) {
            val docRef = db
                .collection("Users")
                .document(userFromRealm!!.phone!!)

            // Reads the document first and updates only when it exists, because a Firestore update
            // on a missing document fails instead of creating it.
            docRef
                .get()
                .addOnSuccessListener { document ->
                    if (document.data != null) {
                        Log.d("FIREBASE", "Document: ${document.data}")
                        db.collection("Users").document(userFromRealm!!.phone!!)
                            .update("isBoughtSubscription", subsState).addOnSuccessListener {
                                Log.d("FIREBASE-UPDATE", "SUCCESS")
                            }.addOnFailureListener {
                                Log.d("FIREBASE-UPDATE", "FAILED $it")
                            }
                    } else {
                        Log.d("FIREBASE", "NO SUCH DOCUMENT")
                    }
                }
                .addOnFailureListener { exception ->
                    Log.d("FIREBASE", "Get failed with $exception")
                }
        }
    }

    /**
     * Writes the flag to user 1 inside a transaction, then keeps a detached copy. The !! throws if
     * no such user exists.
     */
    internal fun changeSubscriptionState(subsState: Boolean) {
        Realm.init(this)
        realm = Realm.getDefaultInstance()
        val query = realm.where<User>()
        this.userFromRealm = query.equalTo("id", 1).findFirst()

        realm.beginTransaction()
        userFromRealm!!.isBoughtSubscription = subsState
        // The copy is taken before commit, so the field holds the new flag and stays readable
        // without the Realm instance.
        userFromRealm = realm.copyFromRealm(userFromRealm!!)
        realm.commitTransaction()

    }

    /**
     * Closes Realm and ends the billing connection before the superclass teardown.
     */
    override fun onDestroy() {
        realm.close()
        billingClient?.endConnection()
        billingClient = null
        super.onDestroy()
    }

    /**
     * The body is empty, so back presses that reach this callback do nothing on this screen.
     */
    override fun onBackPressed() {
    }

}
