/*
 * Shows one hieroglyph from a list passed in the launching Intent: its title and image, downloaded
 * with Picasso, plus an optional logical-chain image whose presence moves the button block up or
 * down with an animated layout change. onCreate reads the start index and the list and draws that
 * item. onStart records this screen in shared preferences, wires the navigation buttons and the
 * left and right arrows, and loads the user from Realm, so the learned-ID list and subscription
 * flag exist before any arrow click. An arrow moves currItem one step, unless the target is
 * unlearned, has an ID of 9 or more and no subscription is bought; then a pop-up opens instead.
 * onResume sizes the image card from the screen height.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.HieroglyphInfo
import com.cylazo.schoolTaillessBird.Models.PopUpClass
import com.cylazo.schoolTaillessBird.Models.User
import com.cylazo.schoolTaillessBird.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.realm.Realm
import io.realm.RealmList

import kotlinx.android.synthetic.main.activity_hieroglyph.*
import kotlin.math.roundToInt

class HieroglyphActivity: AppCompatActivity() {

    /**
     * Index into itemList of the hieroglyph on screen; comes from the "CurrentItem" extra (default
     * 1) and then changes only through the arrow handlers.
     */
    var currItem = 1
    /**
     * Stays null until getCurrentUserFromRealm runs; the gates compare it with != true, so null is
     * treated the same as not subscribed.
     */
    var isBoughtSubscription : Boolean? = null

    /**
     * Base URL that the logical-chain file name is appended to; the main image URLs repeat the
     * same prefix inline.
     */
    val logicalChain = "http://media.example/resources/schoolTaillessBird/dataImg/"

    lateinit var itemList: ArrayList<HieroglyphInfo>
    /**
     * Learned hieroglyph IDs for the starting item's level; assigned only when that level is 1
     * through 6.
     */
    lateinit var currentArrayList: RealmList<Int>
    private lateinit var userFromRealm: User
    val popUpClass = PopUpClass(this, this)
    /**
     * Opened lazily in getCurrentUserFromRealm during onStart and closed in onDestroy.
     */
    private lateinit var realm: Realm
    /**
     * Assigned in navigationWithPreferences, which must run before lastVisitedLevel is read in
     * onStart.
     */
    private lateinit var navPref: SharedPreferences

    private var lastVisitedInSchool: String? = null
    /**
     * Read from preferences on each start and sent back to SectionedActivity on back navigation.
     */
    private var lastVisitedLevel: Int? = null
    /**
     * Fixed to the level of the item opened first; arrow moves do not update it, so the learned
     * list stays that level's list.
     */
    private var currentHieroglyphLevel: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hieroglyph)

        // Realm must be initialised here before onStart calls Realm.getDefaultInstance.
        Realm.init(this)

        currItem = intent.getIntExtra("CurrentItem", 1)

        // The list is required; the !! throws if the launching Intent did not put "ItemList".
        itemList = intent.getParcelableArrayListExtra("ItemList")!!
        currentHieroglyphLevel = itemList[currItem].hieroglyphLevel!!

        // Toolbar title and images both read itemList[currItem], so they need the list and index
        // set above.
        toolbarOperations()
        loadImageLogicalChain()

    }

    /**
     * Draws the starting item: title, main image, and the logical-chain image when the item has
     * one. The loader spinner is hidden once Picasso succeeds and kept visible if the download
     * fails.
     */
    private fun loadImageLogicalChain() {
        var imageName = "http://media.example/resources/schoolTaillessBird/dataImg/${itemList[currItem].hieroglyphImage}"
        val hieroglyphTitle = findViewById<TextView>(R.id.hieroglyphTitleTextView)
        hieroglyphTitle.text = itemList[currItem].primaryValue
        Picasso.get().load(imageName).into(hieroglyphImageView, object: Callback{
            override fun onSuccess() {
                val progress = findViewById<ProgressBar>(R.id.hieroglyphImageViewLoader)
                progress.visibility = View.INVISIBLE
            }
            override fun onError(e: Exception) {
                val progress = findViewById<ProgressBar>(R.id.hieroglyphImageViewLoader)
                progress.visibility = View.VISIBLE
            }
        })
        // Only an empty string counts as no chain; any other text is treated as a file name under
        // the logicalChain base URL.
        if (itemList[currItem].logicalChain.toString() == ""){
            logicalChainContainer.visibility = View.INVISIBLE
        }
        if (itemList[currItem].logicalChain.toString() != ""){
            logicalChainContainer.visibility = View.VISIBLE
            Picasso.get().load(logicalChain + itemList[currItem].logicalChain.toString())
                .into(logicalChainImageView)
            // A chain image takes space, so the button block is moved up below the toolbar to make
            // room for it.
            animateButtonBlockUp()
        }
    }

    /**
     * Loads the user row with id 1 (the !! throws if none exists), copies its subscription flag
     * and picks the learned-ID list matching currentHieroglyphLevel.
     */
    private fun getCurrentUserFromRealm() {
        // Opened on the first start only, and closed in onDestroy.
        if (!::realm.isInitialized) realm = Realm.getDefaultInstance()

        userFromRealm = realm.where(User::class.java).equalTo("id", 1).findFirst()!!

        isBoughtSubscription = userFromRealm.isBoughtSubscription


        // Each level 1 to 6 selects its own learned list; for any other level currentArrayList
        // keeps its previous value or stays unset.
        if (currentHieroglyphLevel == 1) {
            currentArrayList = userFromRealm.learnedArrayForLevel_1!!
        }
        if (currentHieroglyphLevel == 2) {
            currentArrayList = userFromRealm.learnedArrayForLevel_2!!
        }
        if (currentHieroglyphLevel == 3) {
            currentArrayList = userFromRealm.learnedArrayForLevel_3!!
        }
        if (currentHieroglyphLevel == 4) {
            currentArrayList = userFromRealm.learnedArrayForLevel_4!!
        }
        if (currentHieroglyphLevel == 5) {
            currentArrayList = userFromRealm.learnedArrayForLevel_5!!
        }
        if (currentHieroglyphLevel == 6) {
            currentArrayList = userFromRealm.learnedArrayForLevel_6!!
        }
    }

    /**
     * Called again after every arrow move, so the title follows the hieroglyphID of the new
     * current item.
     */
    internal fun toolbarOperations() {
        val lessonTitle = toolbarMain.findViewById<TextView>(R.id.lessonTitle)
        setSupportActionBar(toolbarMain)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        lessonTitle.text = "${getString(R.string.hieroglyph_activity_title)} ${itemList[currItem].hieroglyphID}"
    }

    override fun onStart() {
        super.onStart()

        // Order matters: navigationWithPreferences sets navPref, which is read below, and
        // buttonClicker loads the user data the arrow handlers need.
        navigationWithPreferences()
        navigationActions()
        buttonClicker()

        lastVisitedLevel = navPref.getInt("lastVisitedLevel", 1)

    }

    override fun onResume() {
        super.onResume()

        setPercentageHeight()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened in getCurrentUserFromRealm during onStart.
        realm.close()
    }

    /**
     * Starts SectionedActivity with the last visited level instead of calling super, so this
     * activity is not finished and stays on the back stack.
     */
    override fun onBackPressed() {
        val intent = Intent(this, SectionedActivity::class.java)
        intent.putExtra("HieroglyphLevel", lastVisitedLevel)
        startActivity(intent)
        //Enables activity animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun navigationActions() {
        val bottomNavMenu = mainNavigationBar.menu
        val schoolButton = bottomNavMenu.findItem(R.id.schoolButton)
        // The school icon is swapped for a white-tinted filled drawable to mark the current
        // section.
        val drawable = resources.getDrawable(R.mipmap.school_fill)
        drawable.setTint(resources.getColor(R.color.colorWhite))
        schoolButton.icon = drawable

        mainNavigationBar.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.profileButton -> {
                        val intent = Intent(this@HieroglyphActivity, ProfileActivity::class.java)
                        startActivity(intent)
                        //Values 0 disable the activity animation for bottomNavigationView
                        overridePendingTransition(0, 0)
                    }
                    R.id.schoolButton -> {
                        val intent = Intent(this@HieroglyphActivity, MainActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                    R.id.settingsButton -> {
                        val intent = Intent(this@HieroglyphActivity, SettingsActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                    R.id.showLessonButton -> {
                        val intent = Intent(this@HieroglyphActivity, InstructionsActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                }
                // Returning true for every item lets the bar show the tapped item as selected.
                return true
            }
        })
        backButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        // Passes the current item's fields as separate extras rather than the object itself.
        hieroglyphFolderButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@HieroglyphActivity, DossierActivity::class.java)
                    intent.putExtra("hieroglyphID", itemList[currItem].hieroglyphID)
                    intent.putExtra("hieroglyphLevel", itemList[currItem].hieroglyphLevel)
                    intent.putExtra("animationWriting", itemList[currItem].animationWriting)
                    intent.putExtra("descriptionOfWriting", itemList[currItem].descriptionOfWriting)
                    intent.putExtra("textFrequency", itemList[currItem].textFrequency)
                    intent.putExtra("hieroglyphKey", itemList[currItem].hieroglyphKey)
                    intent.putExtra("readingONU", itemList[currItem].readingONU)
                    intent.putExtra("readingKUNU", itemList[currItem].readingKUNU)
                    intent.putExtra("additionalValue", itemList[currItem].additionalValue)
                    intent.putExtra("descriptionForHistory", itemList[currItem].descriptionForHistory)
                    intent.putExtra("hieroglyphHistory", itemList[currItem].hieroglyphHistory)
                    intent.putExtra("hieroglyphImage", itemList[currItem].hieroglyphImage)
                    startActivity(intent)

            }
        })

        // Opens the memorising screen with the image and text for the current item.
        rememberCardView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@HieroglyphActivity, RememberActivity::class.java)
                intent.putExtra("imageToRemember", itemList[currItem].imageToRemember)
                intent.putExtra("memorizingHieroglyph", itemList[currItem].memorizingHieroglyph)
                intent.putExtra("primaryValue", itemList[currItem].primaryValue)
                intent.putExtra("hieroglyphImage", itemList[currItem].hieroglyphImage)
                startActivity(intent)
            }
        })

    }

    /**
     * Loads the user first, because both arrow handlers read currentArrayList and
     * isBoughtSubscription on every click.
     */
    private fun buttonClicker() {

        getCurrentUserFromRealm()


        // Moves to the next item unless it is locked. At the last index a click does nothing.
        hieroglyphRightButtonCardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (currItem != (itemList.size - 1)) {
                    //Если текущий массив не содержит следующего иероглифа,
                    //его ID >= 9 и подписка не оформлена -> вывод поп-ап подписка
                    if (!currentArrayList.contains(itemList[currItem + 1].hieroglyphID)
                                        && itemList[(currItem + 1)].hieroglyphID!! >= 9 && isBoughtSubscription != true) {
                        // This repeats the outer test without the subscription check, so it always
                        // holds when reached and the pop-up always opens before the return.
                        if (!currentArrayList.contains(itemList[currItem + 1].hieroglyphID)
                                            && itemList[(currItem + 1)].hieroglyphID!! >= 9) {
                                            popUpClass.showPopUpWindow(v, this@HieroglyphActivity)

                        }
                        // Returning keeps currItem and the screen unchanged while the pop-up is
                        // shown. Example: learned IDs [1, 2, 3], next ID 10, subscription null
                        // gives the pop-up; a next ID of 5 moves on.
                        return

                    } else
                        currItem++
                    toolbarOperations()
                    // The else covers only currItem++; these lines are reached only after the
                    // increment because the locked branch returns.
                    val hieroglyphTitle = findViewById<TextView>(R.id.hieroglyphTitleTextView)
                    hieroglyphTitle.text = itemList[currItem].primaryValue
                    var imageName =
                        "http://media.example/resources/schoolTaillessBird/dataImg/${itemList[currItem].hieroglyphImage}"
                    Picasso.get().load(imageName).into(hieroglyphImageView, object: Callback {
                        override fun onSuccess() {
                            val progress: ProgressBar =
                                findViewById<ProgressBar>(R.id.hieroglyphImageViewLoader)
                            progress.visibility = View.INVISIBLE
                        }

                        override fun onError(e: Exception) {
                            val progress: ProgressBar =
                                findViewById<ProgressBar>(R.id.hieroglyphImageViewLoader)
                            progress.visibility = View.VISIBLE
                        }

                    })
                    // The block is moved only when the chain appears or disappears between
                    // neighbours: the previous item (currItem - 1) had a chain and this one has
                    // none, so it goes down; the reverse moves it up.
                    if (itemList[currItem].logicalChain.toString() == "") {
                        logicalChainContainer.visibility = View.INVISIBLE
                        logicalChainContainer.startAnimation(AnimationUtils.loadAnimation(this@HieroglyphActivity, R.anim.logical_out))
                        if (itemList[(currItem - 1)].logicalChain.toString() != ""){
                            animateButtonBlockDown()
                        }
                    }
                    if (itemList[currItem].logicalChain.toString() != "") {
                        logicalChainContainer.visibility = View.VISIBLE
                        logicalChainContainer.startAnimation(AnimationUtils.loadAnimation(this@HieroglyphActivity, R.anim.logical_in))
                        if (itemList[(currItem - 1)].logicalChain.toString() == ""){
                            animateButtonBlockUp()
                        }
                        Picasso.get().load(logicalChain + itemList[currItem].logicalChain.toString())
                            .into(logicalChainImageView)
                        }
                    }
                }
        })


        // Mirror of the right arrow: at index 0 a click does nothing, otherwise the previous item
        // is shown unless it is locked.
        hieroglyphLeftButtonCardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                            if (currItem != (0)) {
                                //Если текущий массив не содержит предыдущего иероглифа,
                                //его ID >= 9 и подписка не оформлена
                                // -> вывод поп-ап подписка
                                if (!currentArrayList.contains(itemList[currItem - 1].hieroglyphID)
                                        && itemList[(currItem - 1)].hieroglyphID!! >= 9
                                        && isBoughtSubscription != true) {
                                    // The outer test already needs an ID of 9 or more, so this ID
                                    // of 3 or more check always holds here and the pop-up opens
                                    // before the return.
                                    if (!currentArrayList.contains(itemList[currItem - 1].hieroglyphID)
                                        && itemList[(currItem - 1)].hieroglyphID!! >= 3) {
                                        popUpClass.showPopUpWindow(v!!, this@HieroglyphActivity)
                                    }
                                    return
                                } else
                                    currItem--
                                toolbarOperations()
                                    val hieroglyphTitle = findViewById<TextView>(R.id.hieroglyphTitleTextView)
                                    hieroglyphTitle.text = itemList[currItem].primaryValue
                                    var imageName =
                                        "http://media.example/resources/schoolTaillessBird/dataImg/${itemList[currItem].hieroglyphImage}"
                                    Picasso.get().load(imageName).into(hieroglyphImageView, object: Callback {
                                        override fun onSuccess() {
                                            val progress: ProgressBar =
                                                findViewById<ProgressBar>(R.id.hieroglyphImageViewLoader)
                                            progress.visibility = View.INVISIBLE

                                        }

                            override fun onError(e: Exception) {
                                val progress: ProgressBar =
                                    findViewById<ProgressBar>(R.id.hieroglyphImageViewLoader)
                                progress.visibility = View.VISIBLE
                            }

                    })
                            if (itemList[currItem].logicalChain.toString() == "") {
                                logicalChainContainer.visibility = View.INVISIBLE
                                logicalChainContainer.startAnimation(AnimationUtils.loadAnimation(this@HieroglyphActivity, R.anim.logical_out))
                                // currItem + 1 is the item just left, so the block moves only when
                                // chain presence changes between the two.
                                if (itemList[(currItem + 1)].logicalChain.toString() != ""){
                                    animateButtonBlockDown()
                                }
                            }
                            if (itemList[currItem].logicalChain.toString() != "") {
                                logicalChainContainer.visibility = View.VISIBLE
                                logicalChainContainer.startAnimation(AnimationUtils.loadAnimation(this@HieroglyphActivity, R.anim.logical_in))
                                if (itemList[(currItem + 1)].logicalChain.toString() == ""){
                                    animateButtonBlockUp()
                                }
                                Picasso.get().load(logicalChain + itemList[currItem].logicalChain.toString())
                                        .into(logicalChainImageView)
                                    }
                                }
            }
        })
    }

    /**
     * Marks this screen as the last visited one under "lastVisitedInSchool"; apply writes in the
     * background without blocking onStart.
     */
    private fun navigationWithPreferences(){
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)

        val editor = navPref.edit()

        lastVisitedInSchool = "hieroglyphActivity"

        editor.putString("lastVisitedInSchool", lastVisitedInSchool)

        editor.apply()
    }

    /**
     * Places the button block under the toolbar with an animated layout change, with margins
     * chosen by screen height in dp. Example: 1920 px at density 2.625 gives about 731 dp, over
     * 640, so the block gets a 30 dp top margin (about 79 px).
     */
    internal fun animateButtonBlockUp() {
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        val dpHeight = displayMetrics.heightPixels / displayMetrics.density

        val layoutParams =
            hieroglyphButtonBlock.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbarMain)
        layoutParams.bottomMargin = 0
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (dpHeight > 640) {
            // This is the same params object as layoutParams above, so the top margin set here is
            // kept when layoutParams is assigned at the end.
            val layoutParamsBlock =
                hieroglyphButtonBlock.layoutParams as RelativeLayout.LayoutParams
            layoutParamsBlock.topMargin = (30 * displayMetrics.density).roundToInt()
            hieroglyphButtonBlock.layoutParams = layoutParamsBlock

        }
        // Short screens, e.g. 1280 px at density 2 (exactly 640 dp), get tighter margins: 5 dp (10
        // px) under the remember card and 10 dp over the chain container.
        if (dpHeight <= 640) {
            var layoutParamsBlock =
                rememberCardView.layoutParams as RelativeLayout.LayoutParams
            layoutParamsBlock.bottomMargin = (5 * displayMetrics.density).toInt()
            rememberCardView.layoutParams = layoutParamsBlock

            layoutParamsBlock =
                logicalChainContainer.layoutParams as RelativeLayout.LayoutParams
            layoutParamsBlock.topMargin = (10 * displayMetrics.density).toInt()
            logicalChainContainer.layoutParams = layoutParamsBlock

            layoutParams.topMargin = (5 * displayMetrics.density).toInt()
        }
        val transition = AutoTransition()
        transition.duration = 350
        // The transition must start before the new params are set, so the change is animated over
        // 350 ms instead of jumping.
        TransitionManager.beginDelayedTransition(hieroglyphParentLayout, transition)
        hieroglyphButtonBlock.layoutParams = layoutParams
    }

    /**
     * Returns the button block to the bottom of the parent, undoing animateButtonBlockUp, and on
     * screens of 640 dp or less restores the larger margins.
     */
    internal fun animateButtonBlockDown() {
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        val dpHeight = displayMetrics.heightPixels / displayMetrics.density

        val layoutParams =
            hieroglyphButtonBlock.layoutParams as RelativeLayout.LayoutParams
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // This margin is in raw pixels, unlike the others here, which are scaled by density.
        layoutParams.bottomMargin = 50
        layoutParams.removeRule(RelativeLayout.BELOW)
        if (dpHeight <= 640) {
            var layoutParamsBlock =
                rememberCardView.layoutParams as RelativeLayout.LayoutParams
            layoutParamsBlock.bottomMargin = (15 * displayMetrics.density).toInt()
            rememberCardView.layoutParams = layoutParamsBlock

            layoutParamsBlock =
                logicalChainContainer.layoutParams as RelativeLayout.LayoutParams
            layoutParamsBlock.topMargin = (20 * displayMetrics.density).toInt()
            logicalChainContainer.layoutParams = layoutParamsBlock

            layoutParams.topMargin = (20 * displayMetrics.density).toInt()

        }
        val transition = AutoTransition()
        transition.duration = 350
        TransitionManager.beginDelayedTransition(hieroglyphParentLayout, transition)
        hieroglyphButtonBlock.layoutParams = layoutParams
    }

    /**
     * Makes the image card a square whose side is 30% of the screen height, with corner radius
     * half the side so it looks round.
     */
    private fun setPercentageHeight() {
        val displayMetrics: DisplayMetrics = resources.displayMetrics
        val dpHeight = displayMetrics.heightPixels / displayMetrics.density

        val layoutParams = hieroglyphCardView.layoutParams
        // dpHeight times density equals heightPixels, so 1920 px gives a 576 px side and a 288 px
        // radius.
        layoutParams.height = (dpHeight * 0.3 * displayMetrics.density).roundToInt()
        layoutParams.width = (dpHeight * 0.3 * displayMetrics.density).roundToInt()
        val radius = (dpHeight * 0.3 * displayMetrics.density / 2).toFloat()
        hieroglyphCardView.layoutParams = layoutParams
        hieroglyphCardView.radius = radius
    }


}
