/*
 * Runs the settings screen: subscription-gated expert and cloud toggles, a language picker, and a
 * bottom navigation bar. onCreate opens Realm, loads the User with id 1, reads its subscription
 * flag and then calls switchOperations, so that flag must be set first. onStart builds the toolbar
 * and navigation and re-reads where the user last was in the school section. Turning cloud mode on
 * calls loadHieroglyphs, which reads the user's Firestore document keyed by phone number. If that
 * document exists, updateRealmFromFirebase merges it into Realm and writes the merged lists back;
 * if not, the local record is uploaded.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.PopUpClass
import com.cylazo.schoolTaillessBird.Models.User
import com.cylazo.schoolTaillessBird.Models.UserFromFirebase
import com.cylazo.schoolTaillessBird.R

import io.realm.Realm

import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    /**
     * Backing store for the keys expertMode, cloudMode and isAuthorized; it is assigned only in
     * the subscribed branch of switchOperations.
     */
    private lateinit var pref:SharedPreferences
    /**
     * Default shared preferences, holding APP_LANGUAGE as "ru" or "en".
     */
    private lateinit var localePref:SharedPreferences
    /**
     * Opened in onCreate and closed in onDestroy; loadHieroglyphs and updateRealmFromFirebase open
     * their write transactions on it.
     */
    lateinit var realm: Realm
    /**
     * Holds the upload payload, built only when the user has no Firestore document yet.
     */
    lateinit var data:HashMap<String, Any?>
    /**
     * The local User with id 1; later code dereferences it with !!, so that record and its phone
     * must exist before this screen opens.
     */
    var userFromRealm: User? = null
    /**
     * Read from pref only when a subscription is bought; only the value true makes the cloud
     * switch clickable.
     */
    private var isAuthorized: Boolean? = null
    /**
     * Set in onCreate from the Realm user before switchOperations reads it with !!.
     */
    private var isBoughtSubscription: Boolean? = null
    /**
     * Replaced by the fetched Firestore document just before updateRealmFromFirebase runs, so the
     * merge reads that copy.
     */
    var userFromFirebase: UserFromFirebase =
        UserFromFirebase()
    private lateinit var navPref:SharedPreferences
    /**
     * Names the school screen to reopen; the default empty string matches no branch, so the school
     * tab then does nothing.
     */
    private var lastVisitedInSchool:String? = null
    /**
     * Defaults to 1 and is passed on only when SectionedActivity is reopened.
     */
    private var lastVisitedLevel:Int? = null
    /**
     * Created during field initialisation with this activity; it is shown when a user without a
     * subscription taps a locked block.
     */
    private var popUpClass: PopUpClass = PopUpClass(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Realm must be initialised before getDefaultInstance, or the instance cannot be obtained.
        Realm.init(this)
        realm = Realm.getDefaultInstance()
        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()
        isBoughtSubscription = userFromRealm!!.isBoughtSubscription
        // Runs once per creation; the listeners it attaches stay for the life of the activity.
        switchOperations()
    }

    override fun onStart() {
        super.onStart()
        toolbarOperations()
        navigationActions()
        // Re-read on every start, so coming back from a school screen picks up the newest entry;
        // the tab listener reads these fields at tap time.
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        lastVisitedInSchool = navPref.getString("lastVisitedInSchool", "")
        lastVisitedLevel = navPref.getInt("lastVisitedLevel", 1)
    }

    override fun onDestroy() {
        // Closed before super.onDestroy, after which no transaction on this instance may run.
        realm.close()
        super.onDestroy()
    }

    private fun toolbarOperations() {
        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        val titleView = toolbar.findViewById<TextView>(R.id.lessonTitle)
        setSupportActionBar(toolbar)
        // The built-in title is hidden because the text goes into the toolbar's own lessonTitle
        // view.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        titleView.text = getString(R.string.navigation_settings_title)

        findViewById<ImageView>(R.id.infoButton).setOnClickListener {
            Toast.makeText(this, getString(R.string.settings_activity_toast), Toast.LENGTH_SHORT).show()
        }
    }

    private fun navigationActions() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.mainNavigationBar)

        //highlight settings icon
        bottomNavigationView.selectedItemId = R.id.settingsButton
        val menu = bottomNavigationView.menu
        val menuItem = menu.findItem(R.id.settingsButton)
        // Swaps in the filled icon tinted white to mark the current tab.
        val image = resources.getDrawable(R.mipmap.settings_fill)
        image.setTint(resources.getColor(R.color.colorWhite))
        menuItem.icon = image

        // Each branch passes 0, 0 to overridePendingTransition so tabs switch without animation;
        // the lambda returns true for every item, so the tapped item is shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.profileButton -> {
                    val intent = Intent(this, ProfileActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }

                R.id.schoolButton -> {
                    // Reopens the last school screen by its stored key, e.g. "sectionedActivity"
                    // with level 3 starts SectionedActivity with HieroglyphLevel 3.
                    if (lastVisitedInSchool == "mainActivity") {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "sectionedActivity") {
                        val intent = Intent(this, SectionedActivity::class.java)
                        intent.putExtra("HieroglyphLevel", lastVisitedLevel)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "hieroglyphActivity") {
                        val intent = Intent(this, HieroglyphActivity::class.java)
                        // CLEAR_TOP brings an existing instance in the task to the front and
                        // removes the activities above it, instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "rememberActivity") {
                        val intent = Intent(this, RememberActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "dossierActivity") {
                        val intent = Intent(this, DossierActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "finishActivity") {
                        val intent = Intent(this, FinishHieroglyphActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "testCheckActivity") {
                        val intent = Intent(this, TestCheckActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "testingActivity") {
                        val intent = Intent(this, TestingActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    } else if (lastVisitedInSchool == "testSectionedActivity") {
                        val intent = Intent(this, TestingSectionedActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                }

                R.id.infoButton -> {
                    val intent = Intent(this, InstructionsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
            }
            true
        }
    }

    private fun switchOperations() {
        // Subscribed users get working switches; others get only pop-ups on the blocks, and the
        // switches receive no listeners.
        if (isBoughtSubscription!!) {
            val expertSwitch = findViewById<Switch>(R.id.expertSwitch)
            expertSwitch.isClickable = true
            pref = getSharedPreferences("pref", MODE_PRIVATE)
            val editor = pref.edit()
            // These locals are captured and updated by the listeners below.
            var isExpertModeOn = pref.getBoolean("expertMode", false)
            var isCloudModeOn = pref.getBoolean("cloudMode", false)
            isAuthorized = pref.getBoolean("isAuthorized", false)

            // Initial checked states are set before the listeners are attached, so loading them
            // writes nothing back.
            findViewById<Switch>(R.id.expertSwitch).isChecked = isExpertModeOn
            findViewById<Switch>(R.id.cloudSwitch).isChecked = isCloudModeOn


            // Both branches store expertMode; switching on saves asynchronously with apply,
            // switching off saves synchronously with commit.
            findViewById<Switch>(R.id.expertSwitch).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    isExpertModeOn = true
                    editor.putBoolean("expertMode", isExpertModeOn)
                    editor.apply()
                } else {
                    isExpertModeOn = false
                    editor.putBoolean("expertMode", isExpertModeOn)
                    editor.commit()
                }
            }
            // The flag is a nullable Boolean, so it is compared with true instead of being tested
            // directly.
            if (isAuthorized == true) {
                val cloudSwitch = findViewById<Switch>(R.id.cloudSwitch)
                cloudSwitch.isClickable = true

                findViewById<Switch>(R.id.cloudSwitch).setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        isCloudModeOn = true
                        editor.putBoolean("cloudMode", isCloudModeOn)
                        editor.apply()
                        // Sync with Firestore starts only when cloud mode is turned on; turning it
                        // off just stores the flag and shows the off message.
                        loadHieroglyphs()
                        RatingDialog(
                            this,
                            resources.getString(R.string.cloud_mode_alert_title),
                            resources.getString(R.string.cloud_mode_on_alert_text)
                        ).show(supportFragmentManager, "CloudMode")
                    } else {
                        isCloudModeOn = false
                        editor.putBoolean("cloudMode", isCloudModeOn)
                        editor.commit()
                        RatingDialog(
                            this,
                            resources.getString(R.string.cloud_mode_alert_title),
                            resources.getString(R.string.cloud_mode_off_alert_text)
                        ).show(supportFragmentManager, "CloudMode")
                    }
                }
            }

        } else {
            // Both locked blocks open the same pop-up anchored at the tapped view.
            findViewById<LinearLayout>(R.id.expertBlock).setOnClickListener {
                popUpClass.showPopUpWindow(it, this)
            }

            findViewById<LinearLayout>(R.id.cloudBlock).setOnClickListener {
                popUpClass.showPopUpWindow(it, this)
            }
        }

        localePref = PreferenceManager.getDefaultSharedPreferences(this)

        val appLanguage = localePref.getString("APP_LANGUAGE", "en")

        // Maps the stored language to a segment: ru is position 0, en is position 1; any other
        // value leaves the control's default position.
        if (appLanguage == "ru") {
            findViewById<SegmentedButtonGroup>(R.id.languageSegmentedButton).setPosition(0, false)
        }

        if (appLanguage == "en") {
            findViewById<SegmentedButtonGroup>(R.id.languageSegmentedButton).setPosition(1, false)
        }


        // Attached after the position is restored, so restoring it does not trigger a language
        // switch and relaunch.
        findViewById<SegmentedButtonGroup>(R.id.languageSegmentedButton).setOnPositionChangedListener {

            if (it == 0) {
                val locale = Locale("ru")
                // Sets the JVM default locale and the base context's resources so the new language
                // applies straight away, then saves the choice for later launches.
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                baseContext.resources.updateConfiguration(
                    config, baseContext.resources.displayMetrics
                )
                localePref.edit().putString("APP_LANGUAGE", "ru").apply()
                // Relaunches the app from its launcher intent with CLEAR_TOP and NEW_TASK after
                // finishing this screen, so every screen is rebuilt in the new language.
                val mStartActivity = baseContext.packageManager.getLaunchIntentForPackage(
                    baseContext.packageName
                )
                mStartActivity?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mStartActivity?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                finish()
                startActivity(mStartActivity)
            }

            if (it == 1) {
                val locale = Locale("en")
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                baseContext.resources.updateConfiguration(
                    config, baseContext.resources.displayMetrics
                )
                localePref.edit().putString("APP_LANGUAGE", "en").apply()
                val mStartActivity = baseContext.packageManager.getLaunchIntentForPackage(
                    baseContext.packageName
                )
                mStartActivity?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mStartActivity?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                finish()
                startActivity(mStartActivity)
            }
        }
    }

    /**
     * Reads the document Users/<phone>; a failed read is only logged and leaves Realm unchanged.
     */
    private fun loadHieroglyphs() {
        val firestoreDB = FirebaseFirestore.getInstance()
        val docRef = firestoreDB.collection("Users").document(userFromRealm!!.phone!!)

        docRef.get().addOnSuccessListener { document ->
            if (document.data != null) {
                Log.d("FIREBASE", "Document: ${document.data}")

                docRef.get().addOnSuccessListener {
                    // The !! means a document that cannot be mapped to UserFromFirebase throws
                    // here.
                    userFromFirebase = it.toObject(UserFromFirebase::class.java)!!
                    updateRealmFromFirebase()
                }
            } else {
                Log.d("FIREBASE", "No such document")

                //firebase operations
                realm.beginTransaction()
                // The local user is written to Realm first, and the field is reassigned to the
                // object this call returns.
                userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
                realm.commitTransaction()
                // The payload sets isBoughtSubscription to true along with phone, name and all six
                // learned lists.
                data = hashMapOf(
                    "isBoughtSubscription" to true,
                    "phone" to userFromRealm!!.phone,
                    "name" to userFromRealm!!.name,
                    "learnedArrayForLevel_1" to userFromRealm!!.learnedArrayForLevel_1,
                    "learnedArrayForLevel_2" to userFromRealm!!.learnedArrayForLevel_2,
                    "learnedArrayForLevel_3" to userFromRealm!!.learnedArrayForLevel_3,
                    "learnedArrayForLevel_4" to userFromRealm!!.learnedArrayForLevel_4,
                    "learnedArrayForLevel_5" to userFromRealm!!.learnedArrayForLevel_5,
                    "learnedArrayForLevel_6" to userFromRealm!!.learnedArrayForLevel_6
                )
                // set creates the document, or replaces it whole, with this map.
                firestoreDB.collection("Users").document(userFromRealm!!.phone!!).set(data)
            }
        }.addOnFailureListener { exception ->
            Log.d("FIREBASE", "Get failed with $exception")
        }
    }

    /**
     * Merges the Firestore copy into the Realm user inside one write transaction, then pushes the
     * merged result back. The remote lists and name are dereferenced with !!, so each must be
     * present in the document.
     */
    fun updateRealmFromFirebase() {
        realm.beginTransaction()

        // Adds each remote item missing from the local list and re-sorts after each addition, so
        // the list ends up as a sorted union; e.g. local [1, 4] and remote [2, 4] give [1, 2, 4].
        for (i in 0 until userFromFirebase.learnedArrayForLevel_1!!.size) {
            if (!userFromRealm!!.learnedArrayForLevel_1!!.contains(userFromFirebase.learnedArrayForLevel_1!![i])) {
                userFromRealm!!.learnedArrayForLevel_1!!.add(userFromFirebase.learnedArrayForLevel_1!![i])
                userFromRealm!!.learnedArrayForLevel_1!!.sort()
            }
        }

        for (i in 0 until userFromFirebase.learnedArrayForLevel_2!!.size) {
            if (!userFromRealm!!.learnedArrayForLevel_2!!.contains(userFromFirebase.learnedArrayForLevel_2!![i])) {
                userFromRealm!!.learnedArrayForLevel_2!!.add(userFromFirebase.learnedArrayForLevel_2!![i])
                userFromRealm!!.learnedArrayForLevel_2!!.sort()
            }
        }

        for (i in 0 until userFromFirebase.learnedArrayForLevel_3!!.size) {
            if (!userFromRealm!!.learnedArrayForLevel_3!!.contains(userFromFirebase.learnedArrayForLevel_3!![i])) {
                userFromRealm!!.learnedArrayForLevel_3!!.add(userFromFirebase.learnedArrayForLevel_3!![i])
                userFromRealm!!.learnedArrayForLevel_3!!.sort()
            }
        }

        for (i in 0 until userFromFirebase.learnedArrayForLevel_4!!.size) {
            if (!userFromRealm!!.learnedArrayForLevel_4!!.contains(userFromFirebase.learnedArrayForLevel_4!![i])) {
                userFromRealm!!.learnedArrayForLevel_4!!.add(userFromFirebase.learnedArrayForLevel_4!![i])
                userFromRealm!!.learnedArrayForLevel_4!!.sort()
            }
        }

        for (i in 0 until userFromFirebase.learnedArrayForLevel_5!!.size) {
            if (!userFromRealm!!.learnedArrayForLevel_5!!.contains(userFromFirebase.learnedArrayForLevel_5!![i])) {
                userFromRealm!!.learnedArrayForLevel_5!!.add(userFromFirebase.learnedArrayForLevel_5!![i])
                userFromRealm!!.learnedArrayForLevel_5!!.sort()
            }
        }

        for (i in 0 until userFromFirebase.learnedArrayForLevel_6!!.size) {
            if (!userFromRealm!!.learnedArrayForLevel_6!!.contains(userFromFirebase.learnedArrayForLevel_6!![i])) {
                userFromRealm!!.learnedArrayForLevel_6!!.add(userFromFirebase.learnedArrayForLevel_6!![i])
                userFromRealm!!.learnedArrayForLevel_6!!.sort()
            }
        }

        // The remote name is taken only if it is non-empty and the local name is null or empty, so
        // a local name is never overwritten.
        if (userFromFirebase.name!!.isNotEmpty()) {
            if (userFromRealm!!.name == null || userFromRealm!!.name!!.isEmpty()) {
                userFromRealm!!.name = userFromFirebase.name
            }
        }

        // The merged user is stored before the commit; the Firestore upload below reads from the
        // field this call reassigns.
        userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
        realm.commitTransaction()


        val firestoreDB = FirebaseFirestore.getInstance()
        val docRef = firestoreDB.collection("Users").document(userFromRealm!!.phone!!)

        // update changes only these fields and needs an existing document, which holds here
        // because this method runs only after one was found.
        docRef.update(
            "learnedArrayForLevel_1", userFromRealm!!.learnedArrayForLevel_1,
            "learnedArrayForLevel_2", userFromRealm!!.learnedArrayForLevel_2,
            "learnedArrayForLevel_3", userFromRealm!!.learnedArrayForLevel_3,
            "learnedArrayForLevel_4", userFromRealm!!.learnedArrayForLevel_4,
            "learnedArrayForLevel_5", userFromRealm!!.learnedArrayForLevel_5,
            "learnedArrayForLevel_6", userFromRealm!!.learnedArrayForLevel_6,
            "isBoughtSubscription", userFromRealm!!.isBoughtSubscription
        )
            .addOnSuccessListener { Log.d("FIREBASE-UPDATE", "SUCCESS") }
            .addOnFailureListener { e -> Log.d("FIREBASE-UPDATE", "FAILED $e") }
    }

    override fun onBackPressed() {
        //back navigation is disabled on this screen
    }

    /**
     * A non-cancelable message dialog showing the given title and text. Its button is the only way
     * to close it. Title and text are kept in the arguments, so the system can re-create the
     * dialog with the no-argument constructor, for example after a rotation.
     */
    class RatingDialog() : DialogFragment() {

        constructor(activity: Activity, title: String, text: String) : this() {
            // Title and text go into the arguments bundle rather than fields, so they are still
            // there when the dialog is re-created.
            arguments = Bundle().apply { putString("title", title); putString("text", text) }
        }

        /**
         * Getters read the arguments on each access and give null when a key is missing.
         */
        private val title get() = arguments?.getString("title")
        private val text get() = arguments?.getString("text")

        private var ratingPref: SharedPreferences? = null
        private var RATING_PREFS = "RATING_PREFS"
        private var RATING_STATUS = "RATING_STATUS"

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
        ): View? {
            // Runs before the layout is inflated, so the window shows the rounded background
            // behind the content.
            dialog?.window?.setBackgroundDrawableResource(R.drawable.rounded_corner)
            return inflater.inflate(R.layout.rating_dialog, container, false)
        }

        override fun onStart() {
            super.onStart()

            // The dialog is 85% of the screen width, e.g. 1080 px gives 918 px, with height fitted
            // to the content.
            val width = (resources.displayMetrics.widthPixels * 0.85).toInt()

            dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

            dialog?.setCancelable(false)
            ratingPref = context?.getSharedPreferences(
                RATING_PREFS, MODE_PRIVATE)

            // cancel closes the dialog even though it is non-cancelable, because that setting only
            // blocks back and outside touches.
            view?.findViewById<CardView>(R.id.ratingButton)?.setOnClickListener {
                dialog?.cancel()
            }

            // Text is filled in during onStart because the view returned by onCreateView exists by
            // then.
            view?.findViewById<TextView>(R.id.ratingDialogTitle)?.text =
                title
            view?.findViewById<TextView>(R.id.ratingDialogText)?.text =
                text

        }

    }
}
