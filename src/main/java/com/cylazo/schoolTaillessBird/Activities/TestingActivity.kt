/*
 * Runs a quiz over hieroglyph items that arrive in the launching intent. Each item shows an image
 * and four groups of four variants: meaning, ONU reading, KUNU reading and key. onCreate sets up
 * the toolbar title and the bottom navigation once. onStart builds currentTestList from the
 * intent, resets the counters, renders the first item and wires the variant and next-card
 * listeners. Variant taps store the choice in the item's checked flags; the next card scores the
 * item and either advances currTest or opens TestCheckActivity with the list and level. A second
 * wrong item ends the session early, and each onStart records this screen in shared preferences.
 */
package com.cylazo.schoolTaillessBird.Activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.cylazo.schoolTaillessBird.MainActivity
import com.cylazo.schoolTaillessBird.Models.HieroglyphTest
import com.cylazo.schoolTaillessBird.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.Collections

/**
 * All session state lives in the fields below. onStart must therefore run before any click handler
 * indexes currentTestList at currTest.
 */
class TestingActivity : AppCompatActivity()
{
    /**
     * Assigned only in navigationWithPreferences, so it is unset until the first onStart has run.
     */
    private lateinit var navPref: SharedPreferences
    /**
     * setTestInfo prefixes this base to each item's hieroglyphImage value, so the trailing slash
     * separates base and file name.
     */
    private val pathToDataImg = "http://images.example/resources/schoolTaillessBird/dataImg/"

    /**
     * Holds the full list from the "testList" extra, replaced on every getTestList call. For
     * TestType 1 it is shuffled in place before the session's items are taken from it.
     */
    private var testList = ArrayList<HieroglyphTest>()
    /**
     * Holds the items of the running session. The click handlers write checked flags into its
     * elements, the scorer sets examination, and the whole list is sent on as "TestList".
     */
    private var currentTestList = ArrayList<HieroglyphTest>()

    /**
     * testList split into groups of 20, from which position picks the session. For example, 45
     * items give chunks of 20, 20 and 5.
     */
    private var chunkedTestList = listOf<List<HieroglyphTest>>()

    /**
     * Counts items where at least one group was answered wrongly. Reaching 2 ends the session;
     * ending the last item with 0 adds DialogType true.
     */
    private var countMistakes = 0
    /**
     * Zero-based index of the item on screen; the title shows it as currTest + 1.
     */
    private var currTest = 0
    /**
     * Read from "testLevel" with default 0, and only used to pick the toolbar title.
     */
    private var testLevel: Int? = null
    /**
     * Taken from "HieroglyphLevel" and forwarded unchanged to TestCheckActivity under the same
     * key.
     */
    private var hieroglyphLevel: Int? = null
    /**
     * 0 loads a chunk in order and 1 draws 20 at random. Any other value leaves currentTestList
     * empty, and setTestInfo(0) needs at least one item.
     */
    private var testType: Int? = null
    /**
     * Index into chunkedTestList, read from "position" with default 0.
     */
    private var position: Int? = null

    /**
     * The value stored under "lastVisitedInSchool" by navigationWithPreferences.
     */
    private var lastVisitedInSchool: String? = null

    /**
     * Only does setup that does not depend on the session, because list loading and counters are
     * redone in onStart each time the screen becomes visible.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_testing)

        // Must run after setContentView, since it looks up the toolbar views and reads testLevel
        // from the intent.
        toolbarOperations()
        navigationActions()
    }

    /**
     * Each time the screen becomes visible, the list is rebuilt from the intent and the session
     * restarts at the first item with no mistakes. For TestType 1 the items are drawn again.
     */
    override fun onStart()
    {
        super.onStart()
        getTestList()
        currTest = 0
        countMistakes = 0
        setTestInfo(currTest)
        testVariantsClickListener()
        navigationWithPreferences()
    }

    /**
     * The toolbar back image calls this, so the on-screen arrow and the system back key behave the
     * same.
     */
    override fun onBackPressed()
    {
        super.onBackPressed()
    }

    private fun toolbarOperations()
    {
        // The title is a TextView inside the custom toolbar, which is why the action bar's own
        // title is turned off below.
        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.lessonTitle)

        setSupportActionBar(toolbar)

        val actionbar = supportActionBar

        actionbar?.setDisplayShowTitleEnabled(false)

        testLevel = intent.getIntExtra("testLevel", 0)

        // getIntExtra returns the default 0 when the extra is missing. So any nonzero level shows
        // the formatted level title, and 0 or a missing extra shows the exams title.
        if (testLevel == null || testLevel != 0)
        {
            // testLevel fills the format argument of sectioned_activity_level, so level 3 shows
            // that string with 3 in it.
            toolbarTitle.text = getString(R.string.sectioned_activity_level, testLevel)
        }
        else
        {
            toolbarTitle.text = getString(R.string.testing_exams_item)
        }
    }

    private fun navigationActions()
    {
        // The menu is taken only to swap the school item's icon; the other items keep the icons
        // from the menu resource.
        val mainNavigationMenu = findViewById<BottomNavigationView>(R.id.mainNavigationBar).menu

        val schoolNav = mainNavigationMenu.findItem(R.id.schoolButton)
        // The school item gets the filled icon tinted with colorWhite. The drawable is changed in
        // place before it is set on the item.
        val schoolNavIcon = resources.getDrawable(R.mipmap.school_fill)
        schoolNavIcon.setTint(resources.getColor(R.color.colorWhite))
        schoolNav.setIcon(schoolNavIcon)

        // Each handled item starts its activity with overridePendingTransition(0, 0), so the
        // switch has no animation. This activity is not finished and stays beneath the new one.
        findViewById<BottomNavigationView>(R.id.mainNavigationBar).setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener
        {
            override fun onNavigationItemSelected(item: MenuItem): Boolean
            {
                when(item.itemId)
                {
                    R.id.instructionsButton ->
                    {
                        val intent = Intent(this@TestingActivity, InstructionsActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }

                    R.id.schoolButton ->
                    {
                        // The school item opens MainActivity rather than returning to an earlier
                        // screen, so a new MainActivity is started above this one.
                        val intent = Intent(this@TestingActivity, MainActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }

                    R.id.profileButton ->
                    {
                        val intent = Intent(this@TestingActivity, ProfileActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }

                    R.id.settingsButton ->
                    {
                        val intent = Intent(this@TestingActivity, SettingsActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                }

                // Returns true for every id, including ones not listed above, so any tapped item
                // is shown as selected.
                return true
            }
        })

        // Routes the toolbar arrow through onBackPressed so both paths share one behaviour.
        findViewById<ImageView>(R.id.backButton).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                onBackPressed()
            }
        })
    }

    /**
     * Expects the intent to carry a "testList" parcelable list; the !! below throws if it is
     * missing. currentTestList is cleared first so that repeated onStart calls do not append a
     * second copy of the chunk.
     */
    private fun getTestList()
    {
        currentTestList.clear()
        testList = intent.getParcelableArrayListExtra("testList")!!
        position = intent.getIntExtra("position", 0)
        hieroglyphLevel = intent.getIntExtra("HieroglyphLevel", 0)
        testType = intent.getIntExtra("TestType", 0)

        // TestType 0 takes a block of 20 items chosen by position; TestType 1 takes a random 20.
        if (testType == 0)
        {
            // When the size is a multiple of 20 every chunk is full. For example, 40 items give
            // chunks 0..19 and 20..39, and position 1 selects the second chunk.
            if (testList.size % 20 == 0)
            {
                chunkedTestList = testList.chunked(20)
                currentTestList.addAll(chunkedTestList[position!!])
            }
            else
            {
                // Worked case: 45 items give 3 chunks of 20, 20 and 5. Position 1 equals 3 - 2, so
                // the session gets items 20..44 (25 items). Position 0 gets items 0..19.
                chunkedTestList = testList.chunked(20)

                // The incomplete last chunk is taken together with the one before it
                if (position == chunkedTestList.size - 2)
                {
                    // The local copy lets the nullable field be smart-cast to Int. The inner
                    // comparison holds whenever the outer one did.
                    val position = position

                    if (position != null && position == chunkedTestList.size - 2)
                    {
                        currentTestList.addAll(chunkedTestList[chunkedTestList.size - 2])
                        currentTestList.addAll(chunkedTestList[chunkedTestList.size - 1])
                    }
                }
                else
                {
                    // Every other position loads its chunk alone, including the short last chunk
                    // itself. A position at or past chunkedTestList.size throws.
                    currentTestList.addAll(chunkedTestList[position!!])
                }
            }
        }
        else if (testType != null && testType == 1)
        {
            // Shuffling reorders testList itself. take(20) then yields the first 20 items, or all
            // of them when there are fewer.
            Collections.shuffle(testList)
            val randomWords = testList.take(20)

            // Replaces the list reference rather than filling it. Its elements are the same
            // objects as in testList, so flags set later are visible through both lists.
            currentTestList = randomWords as ArrayList<HieroglyphTest>
        }
    }

    /**
     * Shows the item at the given index. The title uses currTest instead of the parameter, which
     * agrees only because every caller passes currTest. For example, currTest 0 with 20 items
     * gives "№ 1", testing_of, then 20.
     */
    private fun setTestInfo(position: Int)
    {
        findViewById<TextView>(R.id.testTitle).setText("№ " + (currTest + 1) + " " + getString(R.string.testing_of) + " " + currentTestList.size)

        // Picasso loads the image asynchronously. The callback hides the progress bar on success
        // and shows it on failure, so a failed image leaves the loader visible.
        Picasso.get().load(pathToDataImg + currentTestList[position].hieroglyphImage).into(findViewById<ImageView>(R.id.testImageView), object: Callback
        {
            override fun onSuccess()
            {
                findViewById<ProgressBar>(R.id.testImageViewLoader).visibility = View.INVISIBLE
            }

            override fun onError(e: Exception)
            {
                findViewById<ProgressBar>(R.id.testImageViewLoader).visibility = View.VISIBLE
            }
        })

        // Each item needs at least four entries in meaning, readingONU, readingKUNU and key. Entry
        // i goes to the Var(i+1) view, and fewer entries throw an index error.
        findViewById<TextView>(R.id.testTitleMeaningVar1).text = currentTestList[position].meaning[0].text
        findViewById<TextView>(R.id.testTitleMeaningVar2).text = currentTestList[position].meaning[1].text
        findViewById<TextView>(R.id.testTitleMeaningVar3).text = currentTestList[position].meaning[2].text
        findViewById<TextView>(R.id.testTitleMeaningVar4).text = currentTestList[position].meaning[3].text

        findViewById<TextView>(R.id.testTitleOnuVar1).text = currentTestList[position].readingONU[0].text
        findViewById<TextView>(R.id.testTitleOnuVar2).text = currentTestList[position].readingONU[1].text
        findViewById<TextView>(R.id.testTitleOnuVar3).text = currentTestList[position].readingONU[2].text
        findViewById<TextView>(R.id.testTitleOnuVar4).text = currentTestList[position].readingONU[3].text

        findViewById<TextView>(R.id.testTitleKunuVar1).text = currentTestList[position].readingKUNU[0].text
        findViewById<TextView>(R.id.testTitleKunuVar2).text = currentTestList[position].readingKUNU[1].text
        findViewById<TextView>(R.id.testTitleKunuVar3).text = currentTestList[position].readingKUNU[2].text
        findViewById<TextView>(R.id.testTitleKunuVar4).text = currentTestList[position].readingKUNU[3].text

        findViewById<TextView>(R.id.testTitleKeyVar1).text = currentTestList[position].key[0].text
        findViewById<TextView>(R.id.testTitleKeyVar2).text = currentTestList[position].key[1].text
        findViewById<TextView>(R.id.testTitleKeyVar3).text = currentTestList[position].key[2].text
        findViewById<TextView>(R.id.testTitleKeyVar4).text = currentTestList[position].key[3].text
    }

    /**
     * Wires 16 rows, four groups of four. Each row sets its own checked flag to true and its three
     * siblings to false, showing only its own check image, so at most one variant per group is
     * checked. Handlers read currTest at tap time and act on whichever item is shown. Calling this
     * again on the next onStart replaces the previous listeners, because a view holds one click
     * listener.
     */
    private fun testVariantsClickListener()
    {
        // Meaning group: the tapped row's flag in meaning is set and the other three are cleared.
        findViewById<RelativeLayout>(R.id.testMeaningVar1).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageMeaningVar1).visibility = View.VISIBLE
                currentTestList[currTest].meaning[0].checked = true
                findViewById<ImageView>(R.id.testImageMeaningVar2).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[1].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar3).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[2].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar4).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testMeaningVar2).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageMeaningVar1).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[0].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar2).visibility = View.VISIBLE
                currentTestList[currTest].meaning[1].checked = true
                findViewById<ImageView>(R.id.testImageMeaningVar3).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[2].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar4).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testMeaningVar3).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageMeaningVar1).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[0].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar2).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[1].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar3).visibility = View.VISIBLE
                currentTestList[currTest].meaning[2].checked = true
                findViewById<ImageView>(R.id.testImageMeaningVar4).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testMeaningVar4).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageMeaningVar1).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[0].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar2).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[1].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar3).visibility = View.INVISIBLE
                currentTestList[currTest].meaning[2].checked = false
                findViewById<ImageView>(R.id.testImageMeaningVar4).visibility = View.VISIBLE
                currentTestList[currTest].meaning[3].checked = true
            }
        })

        // ONU group: the same one-of-four pattern, applied to readingONU and the testImageOnu
        // check marks.
        findViewById<RelativeLayout>(R.id.testOnuVar1).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageOnuVar1).visibility = View.VISIBLE
                currentTestList[currTest].readingONU[0].checked = true
                findViewById<ImageView>(R.id.testImageOnuVar2).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[1].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar3).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[2].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar4).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testOnuVar2).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageOnuVar1).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[0].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar2).visibility = View.VISIBLE
                currentTestList[currTest].readingONU[1].checked = true
                findViewById<ImageView>(R.id.testImageOnuVar3).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[2].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar4).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testOnuVar3).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageOnuVar1).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[0].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar2).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[1].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar3).visibility = View.VISIBLE
                currentTestList[currTest].readingONU[2].checked = true
                findViewById<ImageView>(R.id.testImageOnuVar4).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testOnuVar4).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageOnuVar1).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[0].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar2).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[1].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar3).visibility = View.INVISIBLE
                currentTestList[currTest].readingONU[2].checked = false
                findViewById<ImageView>(R.id.testImageOnuVar4).visibility = View.VISIBLE
                currentTestList[currTest].readingONU[3].checked = true
            }
        })

        // KUNU group: the same pattern, applied to readingKUNU and the testImageKunu check marks.
        findViewById<RelativeLayout>(R.id.testKunuVar1).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKunuVar1).visibility = View.VISIBLE
                currentTestList[currTest].readingKUNU[0].checked = true
                findViewById<ImageView>(R.id.testImageKunuVar2).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[1].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar3).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[2].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar4).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testKunuVar2).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKunuVar1).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[0].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar2).visibility = View.VISIBLE
                currentTestList[currTest].readingKUNU[1].checked = true
                findViewById<ImageView>(R.id.testImageKunuVar3).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[2].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar4).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testKunuVar3).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKunuVar1).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[0].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar2).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[1].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar3).visibility = View.VISIBLE
                currentTestList[currTest].readingKUNU[2].checked = true
                findViewById<ImageView>(R.id.testImageKunuVar4).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testKunuVar4).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKunuVar1).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[0].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar2).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[1].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar3).visibility = View.INVISIBLE
                currentTestList[currTest].readingKUNU[2].checked = false
                findViewById<ImageView>(R.id.testImageKunuVar4).visibility = View.VISIBLE
                currentTestList[currTest].readingKUNU[3].checked = true
            }
        })

        // Key group: the same pattern, applied to key and the testImageKey check marks.
        findViewById<RelativeLayout>(R.id.testKeyVar1).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKeyVar1).visibility = View.VISIBLE
                currentTestList[currTest].key[0].checked = true
                findViewById<ImageView>(R.id.testImageKeyVar2).visibility = View.INVISIBLE
                currentTestList[currTest].key[1].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar3).visibility = View.INVISIBLE
                currentTestList[currTest].key[2].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar4).visibility = View.INVISIBLE
                currentTestList[currTest].key[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testKeyVar2).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKeyVar1).visibility = View.INVISIBLE
                currentTestList[currTest].key[0].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar2).visibility = View.VISIBLE
                currentTestList[currTest].key[1].checked = true
                findViewById<ImageView>(R.id.testImageKeyVar3).visibility = View.INVISIBLE
                currentTestList[currTest].key[2].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar4).visibility = View.INVISIBLE
                currentTestList[currTest].key[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testKeyVar3).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKeyVar1).visibility = View.INVISIBLE
                currentTestList[currTest].key[0].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar2).visibility = View.INVISIBLE
                currentTestList[currTest].key[1].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar3).visibility = View.VISIBLE
                currentTestList[currTest].key[2].checked = true
                findViewById<ImageView>(R.id.testImageKeyVar4).visibility = View.INVISIBLE
                currentTestList[currTest].key[3].checked = false
            }
        })

        findViewById<RelativeLayout>(R.id.testKeyVar4).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                findViewById<ImageView>(R.id.testImageKeyVar1).visibility = View.INVISIBLE
                currentTestList[currTest].key[0].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar2).visibility = View.INVISIBLE
                currentTestList[currTest].key[1].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar3).visibility = View.INVISIBLE
                currentTestList[currTest].key[2].checked = false
                findViewById<ImageView>(R.id.testImageKeyVar4).visibility = View.VISIBLE
                currentTestList[currTest].key[3].checked = true
            }
        })

        // Scores the shown item, then advances, ends the session or asks for missing answers.
        findViewById<CardView>(R.id.nextCardView).setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View)
            {
                // True when any one group has no checked variant. For example, with meaning and
                // ONU chosen but no KUNU variant, only the button animation plays and nothing else
                // changes.
                if (!currentTestList[currTest].meaning[0].checked && !currentTestList[currTest].meaning[1].checked && !currentTestList[currTest].meaning[2].checked && !currentTestList[currTest].meaning[3].checked || !currentTestList[currTest].readingONU[0].checked && !currentTestList[currTest].readingONU[1].checked && !currentTestList[currTest].readingONU[2].checked && !currentTestList[currTest].readingONU[3].checked || !currentTestList[currTest].readingKUNU[0].checked && !currentTestList[currTest].readingKUNU[1].checked && !currentTestList[currTest].readingKUNU[2].checked && !currentTestList[currTest].readingKUNU[3].checked || !currentTestList[currTest].key[0].checked && !currentTestList[currTest].key[1].checked && !currentTestList[currTest].key[2].checked && !currentTestList[currTest].key[3].checked )
                {
                    val expandAnimation = AnimationUtils.loadAnimation(this@TestingActivity, R.anim.next_button_anim)
                    findViewById<CardView>(R.id.nextCardView).startAnimation(expandAnimation)
                }
                else
                {
                    // Clears the check marks for the next item. The checked flags stay on the
                    // scored item, so TestCheckActivity receives the user's choices.
                    findViewById<ImageView>(R.id.testImageMeaningVar1).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageMeaningVar2).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageMeaningVar3).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageMeaningVar4).visibility = View.INVISIBLE

                    findViewById<ImageView>(R.id.testImageOnuVar1).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageOnuVar2).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageOnuVar3).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageOnuVar4).visibility = View.INVISIBLE

                    findViewById<ImageView>(R.id.testImageKunuVar1).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageKunuVar2).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageKunuVar3).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageKunuVar4).visibility = View.INVISIBLE

                    findViewById<ImageView>(R.id.testImageKeyVar1).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageKeyVar2).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageKeyVar3).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.testImageKeyVar4).visibility = View.INVISIBLE


                    // Each group counts as answered correctly when its checked variant is the correct one

                    var resultMeaning = 0
                    // Exactly one variant per group is checked at this point, so resultMeaning
                    // becomes 1 only when that choice has correctAnswer set. The three loops below
                    // work the same way.
                    for (i in 0..3)
                    {
                        if (currentTestList[currTest].meaning[i].checked && currentTestList[currTest].meaning[i].correctAnswer)
                            resultMeaning = 1
                    }

                    var resultOnu = 0
                    for (i in 0..3)
                    {
                        if (currentTestList[currTest].readingONU[i].checked && currentTestList[currTest].readingONU[i].correctAnswer)
                            resultOnu = 1
                    }

                    var resultKunu = 0
                    for (i in 0..3)
                    {
                        if (currentTestList[currTest].readingKUNU[i].checked && currentTestList[currTest].readingKUNU[i].correctAnswer)
                            resultKunu = 1
                    }

                    var resultKey = 0
                    for (i in 0..3)
                    {
                        if (currentTestList[currTest].key[i].checked && currentTestList[currTest].key[i].correctAnswer)
                            resultKey = 1
                    }

                    // An item counts as passed only if all four groups are right. Only then is
                    // examination set to true; a failed item keeps whatever examination value it
                    // arrived with.
                    if (resultMeaning == 1 && resultOnu == 1 && resultKunu == 1 && resultKey == 1)
                    {
                        currentTestList[currTest].examination = true

                        // Before the last index it moves to the next item. On the last one it
                        // opens the results screen without finishing this activity, so coming back
                        // triggers onStart and a fresh session.
                        if (currTest < currentTestList.size -1)
                        {
                            currTest++
                            setTestInfo(currTest)
                        }

                        else if (currTest == currentTestList.size - 1)
                        {
                            val intent = Intent(this@TestingActivity, TestCheckActivity::class.java)
                            intent.putExtra("HieroglyphLevel", hieroglyphLevel)
                            // Sends currentTestList, with every item's checked and examination
                            // flags, under "TestList".
                            intent.putExtra("TestList", currentTestList)

                            // DialogType true is only added when no item was wrong. After exactly
                            // one mistake the last correct item sends no DialogType extra at all.
                            if (countMistakes == 0)
                            {
                                intent.putExtra("DialogType", true)
                            }

                            startActivity(intent)
                        }
                    }
                    else
                    {
                        // The first wrong item raises the count to 1 and the session continues.
                        // The second raises it to 2 and opens the results screen with DialogType
                        // false at once, even if items remain.
                        countMistakes++

                        if (countMistakes == 2)
                        {
                            val intent = Intent(this@TestingActivity, TestCheckActivity::class.java)
                            intent.putExtra("HieroglyphLevel", hieroglyphLevel)
                            intent.putExtra("TestList", currentTestList)
                            intent.putExtra("DialogType", false)
                            startActivity(intent)
                        }
                        else if (countMistakes != 2)
                        {
                            // With one mistake so far, a wrong answer moves on normally. On the
                            // last item it goes to the results screen with DialogType false.
                            if (currTest < currentTestList.size - 1)
                            {
                                currTest++
                                setTestInfo(currTest)
                            }
                            else if (currTest == currentTestList.size - 1)
                            {
                                val intent = Intent(this@TestingActivity, TestCheckActivity::class.java)
                                intent.putExtra("HieroglyphLevel", hieroglyphLevel)
                                intent.putExtra("TestList", currentTestList)
                                intent.putExtra("DialogType", false)
                                startActivity(intent)
                            }
                        }
                    }

                    // Scrolls back to the top for the next item's image and first group. It also
                    // runs on the branches that open TestCheckActivity.
                    findViewById<ScrollView>(R.id.testScrollView).fullScroll(ScrollView.FOCUS_UP)
                }
            }
        })
    }

    /**
     * Stores "testingActivity" under "lastVisitedInSchool" in the private "navigationPreferences"
     * file. apply() writes in the background. It runs on every onStart, so the value is refreshed
     * each time the screen returns.
     */
    private fun navigationWithPreferences()
    {
        navPref = getSharedPreferences("navigationPreferences", Context.MODE_PRIVATE)
        val navPrefEditor = navPref.edit()

        lastVisitedInSchool = "testingActivity"
        navPrefEditor.putString("lastVisitedInSchool", lastVisitedInSchool)

        navPrefEditor.apply()
    }
}
