/*
 * Checks how CurrentTheme derives isLightTheme and isFavoriteIconStar from the two preferences and
 * the system dark mode, and which changes it reports to a registered listener. It also checks
 * which drawable, color or bitmaps ThemeResources returns for each state. start must run first: it
 * calls init, and after that, preference writes change the state without another init. The
 * listener records each call as a string in events, so a test compares the exact order of calls.
 * @After unregisters the listener so it collects nothing during later tests.
 */
package com.motorola.fmplayer

import androidx.preference.PreferenceManager
import com.motorola.fmplayer.utils.ThemeResources
import com.motorola.fmplayer.utils.frequencyFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

/** CurrentTheme's state from the preferences and the system mode, and what ThemeResources gives for it. */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val events = mutableListOf<String>()
    /**
     * Each onThemeChanged adds "theme <light> <star>" and each onSystemThemeChanged adds "system".
     */
    private val listener = object : CurrentTheme.OnThemeChangeListener {
        override fun onThemeChanged(isLightTheme: Boolean, isFavoriteIconStar: Boolean) {
            events += "theme $isLightTheme $isFavoriteIconStar"
        }
        override fun onSystemThemeChanged() {
            events += "system"
        }
    }

    /**
     * Stores the string of the value resource under the string of the key resource. commit() is
     * synchronous, so the next read sees it.
     */
    private fun setPref(key: Int, value: Int) =
        prefs.edit().putString(context.getString(key), context.getString(value)).commit()

    private fun start() {
        CurrentTheme.init(context)
        CurrentTheme.registerOnThemeChangeListener(listener)
    }

    @After
    fun stopListening() = CurrentTheme.unregisterOnThemeChangeListener(listener)

    @Test
    fun themeIsDarkByDefaultLightByPreferenceAndDarkWhileTheSystemIs() {
        start()
        assertFalse("no preference means dark", CurrentTheme.isLightTheme)
        setPref(R.string.pref_theme_key, R.string.pref_theme_light_value)
        assertTrue(CurrentTheme.isLightTheme)
        // One preference change gives exactly one theme event.
        assertEquals(listOf("theme true false"), events)

        // While the system is dark, the theme is dark, and the listener gets "system" instead of a
        // theme event.
        CurrentTheme.setUiMode(context, true)
        assertFalse(CurrentTheme.isLightTheme)
        assertEquals("the flip restarts screens", "system", events.last())
        setPref(R.string.pref_theme_key, R.string.pref_theme_dark_value)
        setPref(R.string.pref_theme_key, R.string.pref_theme_light_value)
        assertFalse("system dark mode overrides the preference", CurrentTheme.isLightTheme)

        // Trace: the flip to light adds "system". The preference change to dark adds "theme false
        // false". The flip back to dark leaves the theme dark, so it adds nothing.
        events.clear()
        CurrentTheme.setUiMode(context, false)
        assertTrue(CurrentTheme.isLightTheme)
        setPref(R.string.pref_theme_key, R.string.pref_theme_dark_value)
        CurrentTheme.setUiMode(context, true)
        assertEquals("a flip that leaves the theme as it was restarts nothing",
            listOf("system", "theme false false"), events)
    }

    @Test
    @Config(qualifiers = "night")
    fun systemDarkModeAtStartOverridesALightPreference() {
        setPref(R.string.pref_theme_key, R.string.pref_theme_light_value)
        start()
        assertTrue(CurrentTheme.isSystemDarkMode)
        assertFalse(CurrentTheme.isLightTheme)
    }

    @Test
    fun favouritesIconChoiceChangesTheIconsTheThemeResourcesReturn() {
        start()
        assertFalse("hearts by default", CurrentTheme.isFavoriteIconStar)
        // Defaults are dark with hearts, which gives the heart drawables and the dark favourite
        // variant.
        assertEquals(R.drawable.ic_favorite_black, ThemeResources.getTabFavoriteResource())
        assertEquals(R.drawable.fav_heart_filled_dark, ThemeResources.getFavoriteResource())
        assertEquals(R.drawable.ic_manage_favorites_heart, ThemeResources.getPresetFabResource())

        setPref(R.string.pref_favorites_key, R.string.pref_favorites_stars_value)
        assertTrue(CurrentTheme.isFavoriteIconStar)
        assertEquals(listOf("theme false true"), events)
        assertEquals(R.drawable.ic_star_filled_selected_24px, ThemeResources.getTabFavoriteResource())
        assertEquals(R.drawable.fav_star_filled_dark, ThemeResources.getFavoriteResource())
        assertEquals(R.drawable.fav_star_outline_dark, ThemeResources.getNonFavoriteResource())
        assertEquals(R.drawable.ic_manage_favorites_star, ThemeResources.getPresetFabResource())

        // With stars and the light theme, the favourite drawable loses its dark suffix and the
        // star animation is returned.
        setPref(R.string.pref_theme_key, R.string.pref_theme_light_value)
        assertEquals(R.drawable.fav_star_filled, ThemeResources.getFavoriteResource())
        assertEquals(R.drawable.fav_star_animation, ThemeResources.getFavoriteAnimationOnResource())
    }

    @Test
    fun themeResourcesGiveTheLightOrDarkVariantAndTheWheelFramesDraw() {
        start()
        // Captured while the theme is dark, for comparison after the switch to light.
        val darkAccent = ThemeResources.getRadioWheelArrowColor(context)
        val darkFrames = ThemeResources.getRadioWheelFavAnimationResource(context)
        val darkStations = ThemeResources.getRadioWheelStationAnimationResource(context)
        assertEquals(R.drawable.ic_sleep_start_dark, ThemeResources.getSleepTimerButtonResource(true))
        assertEquals(R.drawable.orange_ripple_dark, ThemeResources.getFabBackgroundResource())

        setPref(R.string.pref_theme_key, R.string.pref_theme_light_value)
        assertEquals(context.getColor(R.color.accent), ThemeResources.getRadioWheelArrowColor(context))
        assertNotEquals(darkAccent, ThemeResources.getRadioWheelArrowColor(context))
        assertEquals(R.drawable.ic_sleep_start, ThemeResources.getSleepTimerButtonResource(true))
        assertEquals(R.drawable.ic_sleep_stop, ThemeResources.getSleepTimerButtonResource(false))
        assertEquals(R.drawable.orange_ripple, ThemeResources.getFabBackgroundResource())

        val lightFrames = ThemeResources.getRadioWheelFavAnimationResource(context)
        val lightStations = ThemeResources.getRadioWheelStationAnimationResource(context)
        // Each of the four arrays holds 6 non-null bitmaps of non-zero width.
        for (frames in listOf(darkFrames, darkStations, lightFrames, lightStations)) {
            assertEquals(6, frames.size)
            assertTrue(frames.all { it != null && it.width > 0 })
        }
        // Reads pixel (6, 6) of the first frame, so each frame must be at least 7x7.
        val center = { f: Array<android.graphics.Bitmap?> -> f[0]!!.getPixel(6, 6) }
        assertNotEquals("light and dark frames differ", center(darkFrames), center(lightFrames))
        assertNotEquals("favourite and station frames differ", center(lightFrames), center(lightStations))
    }

    @Test
    fun frequencyFormatGivesTwoIntegerDigitsAndTheResourceDecimalSymbol() {
        // The decimal symbol comes from a resource, not from Locale.GERMANY. The integer part gets
        // at least two digits: 9000 gives "09", symbol, "0"; 87550 keeps "55"; 107900 keeps three
        // integer digits.
        val symbol = context.getString(R.string.fm_freq_decimal_symbol)
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals("98${symbol}5", 98500.frequencyFormat(context))
            assertEquals("09${symbol}0", 9000.frequencyFormat(context))
            assertEquals("87${symbol}55", 87550.frequencyFormat(context))
            assertEquals("107${symbol}9", 107900.frequencyFormat(context))
        } finally {
            // The default locale is restored in finally, so a failed assertion does not leave
            // German formatting to later tests.
            Locale.setDefault(saved)
        }
    }
}
