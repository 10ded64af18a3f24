/*
 * A parameterized Robolectric test that, for each device locale, starts the app fresh and checks
 * the language stored in default shared preferences. It then opens level 1 and hieroglyph 1 and
 * compares four visible titles with the expected ones for that language.
 */
package com.cylazo.schoolTaillessBird

import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.cylazo.schoolTaillessBird.AppDriver.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The first start stores the device's language (ru stays ru, any other than en becomes en) and shows the levels in it. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class FirstStartLanguageTest(private val device: String, private val language: String, private val levels: List<String>) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun devices() = listOf(
            arrayOf("ru-rRU", "ru", listOf("Уровни", "Первый уровень", "Уровень 1", "один")),
            arrayOf("de-rDE", "en", listOf("Levels", "First level", "Level 1", "one")))
    }

    @Test
    fun firstStartStoresTheDeviceLanguage() {
        // The qualifiers must be set before startApp so the first start reads this locale.
        RuntimeEnvironment.setQualifiers(device)
        val main = startApp()
        assertEquals(language, PreferenceManager.getDefaultSharedPreferences(main).getString("APP_LANGUAGE", null))

        val card = LessonSteps.row(main.findViewById<RecyclerView>(R.id.mainRecyclerView), 0)
        val level = LessonSteps.openLevel1(main)
        val hieroglyph = LessonSteps.hieroglyph(level, 1)
        // The list compares, in order, the main toolbar, the first level card, the level 1 toolbar
        // and hieroglyph 1's title. Each CharSequence is turned into a String so that equals
        // compares text.
        assertEquals(levels, listOf(main.findViewById<TextView>(R.id.lessonTitle).text, card.findViewById<TextView>(R.id.mainTextView).text,
            level.findViewById<TextView>(R.id.lessonTitle).text, hieroglyph.findViewById<TextView>(R.id.hieroglyphTitleTextView).text).map { it.toString() })
    }
}
