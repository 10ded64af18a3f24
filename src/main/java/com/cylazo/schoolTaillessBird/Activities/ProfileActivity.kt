/*
 * Runs the profile screen, with the single stored Realm User (id 1) as the source of truth for the
 * phone number, name and learned count shown here. Pressing Enter in the name field saves the name
 * to Realm and, when a phone is stored, copies it to the Firestore "Users" document keyed by that
 * phone. The enter button starts FirebaseUI phone sign-in only for subscribed users, and
 * onActivityResult stores the returned phone in Realm and sets an "isAuthorized" flag. Realm is
 * opened in onCreate and closed in onDestroy, while navigation state and the learned count are
 * refreshed on every onStart.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.PopUpClass
import com.cylazo.schoolTaillessBird.Models.User
import com.cylazo.schoolTaillessBird.R

import io.realm.Realm

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity() {
    // Shown by the enter button instead of the sign-in screen when the stored user has no
    // subscription.
    private val popUpClass = PopUpClass(this, this)
    private lateinit var pref: SharedPreferences
    private lateinit var realm: Realm
    private lateinit var userFromRealm:User
    private lateinit var navPref: SharedPreferences
    // Read from navPref on each onStart and matched against fixed keys in the school branch; the
    // empty default matches none, so tapping school then does nothing.
    private var lastVisitedInSchool: String? = ""
    private var userName: String? = null
    // Sent as the "HieroglyphLevel" extra only when the last school screen was
    // "sectionedActivity"; defaults to 1.
    private var lastVisitedLevel: Int? = 1
    private var learnedHieroglyphs: Int? = null
    private var phoneNumber: String? = null

    companion object{
        /**
         * Request code that lets onActivityResult recognise the result of the sign-in screen
         * started by createLoginUI.
         */
        private const val RC_SIGN = 123
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Realm.init must run before getDefaultInstance on the next line.
        toolbarOperations(); Realm.init(this); pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        realm = Realm.getDefaultInstance()
        // Requires a User with id 1 to be stored already; a null from findFirst throws here.
        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()!!

        // Only non-empty stored values replace the field text, so an empty value leaves the
        // layout's text in place.
        if (userFromRealm.phone.isNullOrEmpty().not()) profileNumberEditText.setText(userFromRealm.phone)
        if (userFromRealm.name.isNullOrEmpty().not()) profileNameEditText.setText(userFromRealm.name)
    }

    override fun onStart() {
        super.onStart()
        // The listener reads lastVisitedInSchool and lastVisitedLevel only when an item is tapped,
        // so loading them below still takes effect for the next tap.
        navigationActions()
        authenticationButton()
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        lastVisitedInSchool = navPref.getString("lastVisitedInSchool", "")
        lastVisitedLevel = navPref.getInt("lastVisitedLevel", 1)
        // Recomputed on every onStart, so progress made on other screens shows when the user
        // returns here.
        getLearnedHieroglyphs()
    }

    // Hides the keyboard for the name field and clears its focus; super is not called, so the
    // activity stays open.
    override fun onBackPressed() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(profileNameEditText.windowToken, 0)
        profileNameEditText.clearFocus()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened in onCreate; userFromRealm must not be touched after this.
        realm.close()
    }


    private fun navigationActions() {
        mainNavigationBar.selectedItemId = R.id.profileButton
        val itemProfile: MenuItem = mainNavigationBar.menu.findItem(R.id.profileButton)
        // Replaces the profile icon with the filled version tinted white to mark it as the current
        // tab.
        itemProfile.icon = resources.getDrawable(R.mipmap.userprofile_fill).apply {
            this.setTint((resources.getColor(R.color.colorWhite)))
        }
        // Returning true from the listener keeps the tapped item shown as selected.
        mainNavigationBar.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.settingsButton -> {
                    val intent = Intent(this, SettingsActivity::class.java)
                    startActivity(intent); overridePendingTransition(0, 0)
                }
                R.id.schoolButton -> {
                    if (lastVisitedInSchool == "mainActivity") {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "sectionedActivity"){
                        val intent = Intent(this, SectionedActivity::class.java)
                        // The cast picks the Serializable putExtra overload, so the level travels
                        // as a Serializable extra rather than an int extra.
                        intent.putExtra("HieroglyphLevel", lastVisitedLevel as Serializable?)
                        startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "hieroglyphActivity"){
                        val intent = Intent(this, HieroglyphActivity::class.java)
                        // CLEAR_TOP reuses an existing instance of the target in the task and
                        // drops the screens above it, instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "rememberActivity"){
                        val intent = Intent(this, RememberActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "dossierActivity"){
                        val intent = Intent(this, DossierActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "finishActivity"){
                        val intent = Intent(this, FinishHieroglyphActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "testCheckActivity"){
                        val intent = Intent(this, TestCheckActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "testingActivity"){
                        val intent = Intent(this, TestingActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent); overridePendingTransition(0, 0)
                    }
                    else if (lastVisitedInSchool == "testSectionedActivity"){
                        val intent = Intent(this, TestingSectionedActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent); overridePendingTransition(0, 0)
                    }
                }
                R.id.infoButton -> {
                    val intent = Intent(this, InstructionsActivity::class.java)
                    startActivity(intent); overridePendingTransition(0, 0)
                }
            }
            true
        }
    }

    private fun toolbarOperations() {
        val lessonTitle = toolbarMain.findViewById<TextView>(R.id.lessonTitle)
        setSupportActionBar(toolbarMain)
        // The default title is hidden so only the custom lessonTitle TextView shows the profile
        // title.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        lessonTitle.text = getString(R.string.navigation_profile_title)
    }

    private fun getLearnedHieroglyphs(){//получаем количество всех выученных иероглифов
        // Adds the sizes of the six per-level learned lists, all of which must be non-null; for
        // example, sizes 5, 3, 0, 0, 0 and 0 give 8, shown as "8" with the progress view set to
        // 8.0.
        learnedHieroglyphs = (userFromRealm.learnedArrayForLevel_1!!.size + userFromRealm.learnedArrayForLevel_2!!.size+
                userFromRealm.learnedArrayForLevel_3!!.size + userFromRealm.learnedArrayForLevel_4!!.size +
                userFromRealm.learnedArrayForLevel_5!!.size + userFromRealm.learnedArrayForLevel_6!!.size)

        learnedCount.text = learnedHieroglyphs.toString()
        profileProgressView.setValue(learnedHieroglyphs!!.toFloat())
    }

    private fun authenticationButton() {
        enterButton.setOnClickListener {
            // Sign-in is gated on the stored subscription flag.
            if (userFromRealm.isBoughtSubscription)
                createLoginUI()
            else popUpClass.showPopUpWindow(it, this)
        }
        editNameImage.setOnClickListener {
            // The field stays disabled except while editing, and the Enter handler below disables
            // it again.
            profileNameEditText.isEnabled = true
            profileNameEditText.requestFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(profileNameEditText,
                InputMethodManager.SHOW_IMPLICIT)
        }
        profileNameEditText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                closeKeyboard()
                userName = profileNameEditText.text.toString()
                setUserNameIntoRealm()
                profileNameEditText.isEnabled = false
                return@setOnKeyListener true
            } else return@setOnKeyListener false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == RESULT_OK) {
                // RESULT_OK means FirebaseUI has completed sign-in, so a current user is expected
                // here.
                val user = FirebaseAuth.getInstance().currentUser!!
                phoneNumber = user.phoneNumber
                // установка номера телефона в профиль
                realm.beginTransaction()
                userFromRealm.phone = phoneNumber
                // copyToRealmOrUpdate returns the stored copy, and reassigning it means later
                // writes such as the name change go to that record.
                userFromRealm = realm.copyToRealmOrUpdate(userFromRealm)
                realm.commitTransaction()
                profileNumberEditText.setText(phoneNumber) //выствляем его на экран
                // The "isAuthorized" flag is written to the "pref" file loaded in onCreate.
                pref.edit().putBoolean("isAuthorized", true).apply() //ставим в глобал статус авторизации
            }
            else {
                // FirebaseUI returns no response when the user backs out of sign-in; this screen
                // then closes as well.
                if (response == null) {
                    finish()
                }
                if (response != null) {
                    when {
                        // No network returns silently, an unknown error shows its numeric code in
                        // a toast, and any other error code is ignored.
                        response.error?.errorCode == ErrorCodes.NO_NETWORK -> return
                        response.error?.errorCode == ErrorCodes.UNKNOWN_ERROR -> Toast.makeText(
                            this,
                            response.error?.errorCode.toString(),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        }
    }

    private fun createLoginUI(){
        // Phone number is the only sign-in provider offered.
        val providers = arrayListOf(
            AuthUI.IdpConfig.PhoneBuilder().build())

        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setIsSmartLockEnabled(false)
                .setTheme(R.style.AppTheme)
                .build(), RC_SIGN)
    }
    private fun closeKeyboard() {
        //закрыть клавиатуру
        val view = this.currentFocus!!
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
    // The Firestore sync starts only when a phone is stored, because the phone is the Firestore
    // document id.
    private fun setUserNameIntoRealm() {
        realm.beginTransaction()
        userFromRealm.name = userName
        userFromRealm = realm.copyToRealmOrUpdate(userFromRealm)
        if (userFromRealm.phone.isNullOrEmpty().not()){
            // This only starts an async request, so its callbacks run after the transaction below
            // has committed.
            loadToFirebase("name")
        }
        realm.commitTransaction()
    }

    private fun loadToFirebase(field: String) {
        val db = FirebaseFirestore.getInstance()
        // Reads the document first, and the update below runs only if it already exists; no
        // document is created, and a missing document or any failure is only logged.
        val docRef = db.collection("Users").document(userFromRealm.phone!!)
        docRef.get()
            .addOnSuccessListener { document ->
                if (document.data != null) {
                    Log.d("FIREBASE", "Document: " + document.data)
                    // Only the "name" field is overwritten, with the name just saved to Realm.
                    db.collection("Users").document(userFromRealm.phone!!)
                        .update("name", userFromRealm.name)
                        .addOnSuccessListener {
                            Log.d("FIREBASE-UPDATE", "SUCCESS")
                        }
                        .addOnFailureListener {e ->
                            Log.d("FIREBASE-UPDATE", "FAILED $e")
                        }
                } else {
                    Log.d("FIREBASE", "No such document")
                }
            }
            .addOnFailureListener { exception -> Log.d("FIREBASE", "Get failed with $exception") }
    }



}
