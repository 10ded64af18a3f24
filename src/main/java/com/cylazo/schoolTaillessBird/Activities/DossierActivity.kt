/*
 * Shows one hieroglyph's details in three tabs, records it as learned for the locally stored user,
 * and then opens the finish screen. Values arrive as intent extras, which onCreate copies into
 * fields. onStart then packs them into one Bundle that is shared by the write, means and history
 * fragments. addHieroglyphToRealm writes the hieroglyph ID into the user's array for its level
 * and, when cloud mode is on, pushes all six arrays to Firestore through loadHieroglyphs.
 * cloudMode and the extras are set in onCreate, so the pager and the save step depend on onCreate
 * having run first.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.cylazo.schoolTaillessBird.Adapters.FragmentPageAdapter
import com.cylazo.schoolTaillessBird.Fragments.DossierHistoryFragment
import com.cylazo.schoolTaillessBird.Fragments.DossierMeansFragment
import com.cylazo.schoolTaillessBird.Fragments.DossierWriteFragment
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.User
import com.cylazo.schoolTaillessBird.R
import io.realm.Realm

class DossierActivity : AppCompatActivity() {
    private lateinit var pref: SharedPreferences
    private lateinit var realm: Realm
    private lateinit var navPref: SharedPreferences
    /**
     * Both are read with getIntExtra's default 0. A level of 0 matches no branch in
     * addHieroglyphToRealm, so nothing is recorded for it.
     */
    private var hieroglyphLevel: Int? = null
    private var hieroglyphID: Int? = null
    //intent extras
    private var gif: String? = ""
    /**
     * Holds the full animation URL: the asset base path followed by the file name in gif.
     */
    private var wrGif: String? = ""
    private var desWr: String? = ""
    private var textFrequency: String? = ""
    private var hieroglyphKey: String? = ""
    private var readingONU: String? = ""
    private var readingKUNU: String? = ""
    private var additionalValue: String? = ""
    private var descriptionForHistory: String? = ""
    private var hieroglyphHistory: String? = ""
    private var hieroglyphImage: String? = ""
    /**
     * Stays null until onCreate reads it from preferences. addHieroglyphToRealm unwraps it with
     * !!, so that method depends on onCreate having run.
     */
    private var cloudMode: Boolean? = null
    /**
     * Starts as an unmanaged User. addHieroglyphToRealm replaces it with the Realm-managed user,
     * and loadHieroglyphs reads the phone and level arrays from it.
     */
    private var userFromRealm: User? = User()
    private var lastVisitedInSchool: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dossier)
        toolbarOperations()
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        // Defaults to false when the flag was never stored, so cloud sync is off by default.
        cloudMode = pref.getBoolean("cloudMode", false)
        // Realm.init must come before getDefaultInstance. This instance is only closed in
        // onDestroy; addHieroglyphToRealm opens its own.
        Realm.init(this)
        realm = Realm.getDefaultInstance()
        // Runs here, before onStart, so setupViewPager finds the fields already filled.
        getHieroglyphFromIntent()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible, so the listeners, the pager adapter
        // and the last-visited preference are set again on every return.
        navigationActions()
        setupViewPager()
        navigationWithPreferences()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    private fun getHieroglyphFromIntent() {
        hieroglyphID = intent.getIntExtra("hieroglyphID", 0)
        hieroglyphLevel = intent.getIntExtra("hieroglyphLevel", 0)
        gif = intent.getStringExtra("animationWriting")
        wrGif = "http://assets.example/resources/schoolTaillessBird/dataImg/$gif"
        desWr = intent.getStringExtra("descriptionOfWriting")
        textFrequency = intent.getStringExtra("textFrequency")
        hieroglyphKey = intent.getStringExtra("hieroglyphKey")
        readingONU = intent.getStringExtra("readingONU")
        readingKUNU = intent.getStringExtra("readingKUNU")
        additionalValue = intent.getStringExtra("additionalValue")
        descriptionForHistory = intent.getStringExtra("descriptionForHistory")
        hieroglyphHistory = intent.getStringExtra("hieroglyphHistory")
        hieroglyphImage = intent.getStringExtra("hieroglyphImage")
    }

    private fun toolbarOperations() {
        val toolbar: Toolbar = findViewById(R.id.toolbarMain)
        val lessonTitle = toolbar.findViewById<TextView>(R.id.lessonTitle)
        setSupportActionBar(toolbar)
        // Hides the default action bar title so that only the custom lessonTitle TextView shows.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        lessonTitle.text = getString(R.string.dossier_activity_title)
    }

    private fun setupViewPager() {
        val dossierWriteFragment = DossierWriteFragment()
        val dossierMeansFragment = DossierMeansFragment()
        val dossierHistoryFragment = DossierHistoryFragment()

        // One Bundle instance becomes the arguments of all three fragments, so each gets every key
        // and reads the ones it needs.
        val bundle = Bundle()
        bundle.putString("animationWriting", wrGif)
        bundle.putString("descriptionOfWriting", desWr)
        bundle.putString("textFrequency", textFrequency)
        bundle.putString("hieroglyphKey", hieroglyphKey)
        bundle.putString("readingONU", readingONU)
        bundle.putString("readingKUNU", readingKUNU)
        bundle.putString("additionalValue", additionalValue)
        bundle.putString("descriptionForHistory", descriptionForHistory)
        // The history and image names become full URLs here, whereas animationWriting was already
        // built in getHieroglyphFromIntent.
        bundle.putString("hieroglyphHistory", "http://assets.example/resources/schoolTaillessBird/dataImg/$hieroglyphHistory")
        bundle.putString("hieroglyphImage", "http://assets.example/resources/schoolTaillessBird/dataImg/$hieroglyphImage")

        dossierWriteFragment.arguments = bundle
        dossierHistoryFragment.arguments = bundle
        dossierMeansFragment.arguments = bundle
        // The fragments are passed to the adapter in the order write, means, history.
        findViewById<ViewPager>(R.id.dossierViewPager).adapter = FragmentPageAdapter(this, supportFragmentManager, dossierWriteFragment,
            dossierMeansFragment, dossierHistoryFragment)
        // Builds the tabs from the pages of the adapter set just above.
        findViewById<TabLayout>(R.id.dossierTabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.dossierViewPager))
    }

    private fun navigationActions() {
        val menu: Menu = findViewById<BottomNavigationView>(R.id.mainNavigationBar).menu
        // Replaces the school item's icon with the filled school drawable tinted white.
        val itemToColor = menu.findItem(R.id.schoolButton)
        val schoolButtonIcon: Drawable
        schoolButtonIcon = resources.getDrawable(R.mipmap.school_fill)
        schoolButtonIcon.setTint(resources.getColor(R.color.colorWhite))
        itemToColor.icon = schoolButtonIcon
        // Each branch starts its target without a transition animation and does not finish this
        // activity, so it stays on the back stack. Returning true shows the tapped item as
        // selected.
        findViewById<BottomNavigationView>(R.id.mainNavigationBar).setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.profileButton -> {
                    //НАЖАТА КНОПКА ПРОФИЛЬ
                    val intent = Intent(this, ProfileActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
                R.id.schoolButton -> {
                    //НАЖАТА КНОПКА ШКОЛА
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
                R.id.settingsButton -> {
                    //НАЖАТА КНОПКА НАСТРОЙКИ
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
                R.id.infoButton -> {
                    //НАЖАТА КНОПКА ИНФО
                    val intent = Intent(this, InstructionsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
            }
            true
        }
        // The back arrow uses the same path as the system back key, and onBackPressed only calls
        // super.
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Opens a separate Realm instance and loads user id 1; the !! throws if that user is missing.
     * Inside one transaction it appends hieroglyphID to the array for its level only if it is
     * absent, then sorts the array. For level 2, ID 7 and an array of [3, 9], the result is [3, 7,
     * 9]; if 7 is already there, nothing changes. A level outside 1..6 commits an empty
     * transaction.
     */
    fun addHieroglyphToRealm() {
        Realm.init(this)
        val realm = Realm.getDefaultInstance()
        val user = realm.where(User::class.java).equalTo("id", 1).findFirst()
        // userFromRealm now holds the managed object, so the list edits below must happen between
        // beginTransaction and commitTransaction.
        userFromRealm = user!!
        realm.beginTransaction()


        when (hieroglyphLevel){ //проверяю уровень иероглифа и добавлеяю его в соотв массив
            1 ->{
                if (!userFromRealm!!.learnedArrayForLevel_1!!.contains(hieroglyphID)){
                    userFromRealm!!.learnedArrayForLevel_1!!.add(hieroglyphID)
                    userFromRealm!!.learnedArrayForLevel_1!!.sort()
                    userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
                }

            }
            2-> {
                if (!userFromRealm!!.learnedArrayForLevel_2!!.contains(hieroglyphID)){
                    userFromRealm!!.learnedArrayForLevel_2!!.add(hieroglyphID)
                    userFromRealm!!.learnedArrayForLevel_2!!.sort()
                    userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
                }
            }
            3-> {
                if (!userFromRealm!!.learnedArrayForLevel_3!!.contains(hieroglyphID)){
                    userFromRealm!!.learnedArrayForLevel_3!!.add(hieroglyphID)
                    userFromRealm!!.learnedArrayForLevel_3!!.sort()
                    userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
                }
            }
            4-> {
                if (!userFromRealm!!.learnedArrayForLevel_4!!.contains(hieroglyphID)){
                    userFromRealm!!.learnedArrayForLevel_4!!.add(hieroglyphID)
                    userFromRealm!!.learnedArrayForLevel_4!!.sort()
                    userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
                }
            }
            5-> {
                if (!userFromRealm!!.learnedArrayForLevel_5!!.contains(hieroglyphID)){
                    userFromRealm!!.learnedArrayForLevel_5!!.add(hieroglyphID)
                    userFromRealm!!.learnedArrayForLevel_5!!.sort()
                    userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
                }
            }
            6-> {
                if (!userFromRealm!!.learnedArrayForLevel_6!!.contains(hieroglyphID)){
                    userFromRealm!!.learnedArrayForLevel_6!!.add(hieroglyphID)
                    userFromRealm!!.learnedArrayForLevel_6!!.sort()
                    userFromRealm = realm.copyToRealmOrUpdate(userFromRealm!!)
                }
            }
        }
        // Committing before the cloud step means the arrays sent by loadHieroglyphs already hold
        // the new ID.
        realm.commitTransaction()
        // Must run before realm.close below, because loadHieroglyphs reads the managed
        // userFromRealm, which belongs to this instance.
        if (cloudMode!!){
            loadHieroglyphs()
        }

        val finishActivityUser: User = realm.where(User::class.java).equalTo("id", 1).findFirst()!!
        // This call's own instance; the one opened in onCreate stays open until onDestroy.
        realm.close()
        val currentHieroglyphIntent = Intent(this, FinishHieroglyphActivity::class.java)
        // The finish screen gets only the level, under the key "HieroglyphLevel". That key differs
        // in case from the incoming "hieroglyphLevel".
        currentHieroglyphIntent.putExtra("HieroglyphLevel",
                hieroglyphLevel)

        startActivity(currentHieroglyphIntent)
    }

    /**
     * Uses the Firestore document in "Users" that is keyed by the user's phone. The get only logs
     * what it finds. The update, which does not wait for the get, overwrites all six level arrays
     * with the local lists. Both calls are asynchronous and their listeners only log, so a failure
     * leaves Firestore unchanged without telling the user.
     */
    private fun loadHieroglyphs(){
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("Users").document(userFromRealm!!.phone!!)
        docRef.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    Log.d("FIREBASE", "Document: ${document.data}")
                } else {
                    Log.d("FIREBASE", "No such document")
                }
            }
            .addOnFailureListener { exception ->
                Log.d("FIREBASE", "Get failed with $exception")
            }

        // The arrays are read as the call's arguments are built, so they are taken while this
        // Realm instance is still open. Firestore's update fails if the document does not exist.
        db.collection("Users").document(userFromRealm!!.phone!!).update("learnedArrayForLevel_1", userFromRealm!!.learnedArrayForLevel_1,
            "learnedArrayForLevel_2", userFromRealm!!.learnedArrayForLevel_2,
            "learnedArrayForLevel_3", userFromRealm!!.learnedArrayForLevel_3,
            "learnedArrayForLevel_4", userFromRealm!!.learnedArrayForLevel_4,
            "learnedArrayForLevel_5", userFromRealm!!.learnedArrayForLevel_5,
            "learnedArrayForLevel_6", userFromRealm!!.learnedArrayForLevel_6)
            .addOnSuccessListener { Log.d("FIREBASE-UPDATE", "SUCCESS") }
            .addOnFailureListener {e -> Log.d("FIREBASE-UPDATE", "FAILED $e")}
    }

    //saves last visited activity to shared preferences
    private fun navigationWithPreferences(){
        // Writes to a separate preferences file from "pref". apply saves in the background, so the
        // value is in memory right away but may reach disk later.
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val editor : SharedPreferences.Editor = navPref.edit()
        lastVisitedInSchool = "dossierActivity"
        editor.putString("lastVisitedInSchool", lastVisitedInSchool)
        editor.apply()
    }
}
