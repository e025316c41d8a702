/*
 * Walks GAAFeatureDiscoveryInteractorImpl through its discovery rules. One interactor serves the
 * whole test, so its counts accumulate from call to call. powerOn mimics a power-on: it counts the
 * discovery, moves an older user straight to the time rule, counts the frequency rule, and asks
 * whether the sheet should show. notNow mimics the sheet's dismissal, which advances or finishes
 * the rules according to the current one. Device and locale are set through ShadowBuild and
 * Locale, and the locale is restored after each test.
 */
package com.motorola.fmplayer.assistantactions.discovery

import com.motorola.fmplayer.assistantactions.GoogleAssistantActions
import com.motorola.fmplayer.assistantactions.GoogleAssistantSupportedDevices
import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor.Rules
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * When the voice discovery sheet shows. The power-on counts and "not now" are called as the
 * service (startFeatureDiscoveryCounts) and the sheet (AssistantActionsDiscoveryFragment) call them.
 */
@RunWith(RobolectricTestRunner::class)
class GAAFeatureDiscoveryRulesTest {

    private val defaultLocale = Locale.getDefault()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A single instance per test, so the counts carry across every powerOn and notNow in that
     * test.
     */
    private val interactor by lazy {
        GAAFeatureDiscoveryInteractorImpl(app, GoogleAssistantActions(GoogleAssistantSupportedDevices()))
    }

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun onMakersPhone() {
        ShadowBuild.setManufacturer("motorola")
        Locale.setDefault(Locale.US)
    }

    /**
     * The discovery count comes first, so isOlderUser sees this power-on already counted. An older
     * user is advanced one rule with "not now" stamped at the current time, then marked new;
     * olderUserStartsAtTheTimeRuleOnce checks that the branch does not advance the rule again.
     */
    private fun powerOn(): Boolean = interactor.run {
        incrementDiscoveryCount()
        if (isOlderUser()) {
            incrementRulesShown()
            setNotNowClickedTime(System.currentTimeMillis())
            setNewUser()
        }
        incrementFreqRuleCount()
        shouldShowVoiceDiscovery()
    }

    /**
     * Each rule handles "not now" differently: the initial rule advances and stamps the time
     * daysAgo in the past, the time rule only advances, and the frequency rule marks the sheet as
     * displayed.
     */
    private fun notNow(daysAgo: Long = 0) = interactor.run {
        when (getRulesShown()) {
            Rules.INITIAL_RULE -> {
                incrementRulesShown()
                setNotNowClickedTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo))
            }
            Rules.TIME_RULE -> incrementRulesShown()
            Rules.FREQUENCY_RULE -> setVoiceDiscoveryDisplayed()
        }
    }

    @Test
    fun newUserMeetsTheRulesInTurnUntilTheLastNotNow() {
        onMakersPhone()
        // Initial rule: the first power-on is not enough, and the second one shows the sheet.
        assertEquals(listOf(false, true), listOf(powerOn(), powerOn()))

        // A stamp six days old still holds the sheet back under the time rule.
        notNow(daysAgo = 6)
        assertEquals(Rules.TIME_RULE, interactor.getRulesShown())
        assertEquals(false, powerOn())
        // Moving the stamp to seven days back makes the next power-on show the sheet.
        interactor.setNotNowClickedTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
        assertEquals(true, powerOn())

        notNow()
        assertEquals(Rules.FREQUENCY_RULE, interactor.getRulesShown())
        // Frequency rule: four power-ons stay silent and the fifth shows the sheet.
        assertEquals(listOf(false, false, false, false, true), (1..5).map { powerOn() })

        // The last "not now" marks the sheet as displayed, so it stays hidden and the rule stays
        // at FREQUENCY_RULE.
        notNow()
        assertEquals(false, powerOn())
        assertEquals(Rules.FREQUENCY_RULE, interactor.getRulesShown())
    }

    @Test
    fun olderUserStartsAtTheTimeRuleOnce() {
        onMakersPhone()
        // With lastUpdateTime set to 1000 ms, the first power-on takes the older-user branch and
        // lands on TIME_RULE.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1000L
        assertEquals(false, powerOn())
        assertEquals(Rules.TIME_RULE, interactor.getRulesShown())
        assertEquals(false, powerOn())
        assertEquals(Rules.TIME_RULE, interactor.getRulesShown())
    }

    @Test
    fun userUpdatedAfterTheFirstPowerOnIsNoOlderUser() {
        onMakersPhone()
        powerOn()
        // The same update time set after a power-on no longer counts as older, so the initial rule
        // continues and this second power-on shows the sheet.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1000L
        assertEquals(true, powerOn())
        assertEquals(Rules.INITIAL_RULE, interactor.getRulesShown())
    }

    @Test
    fun neverWhereVoiceActionsAreUnsupportedNorOnceDisplayed() {
        ShadowBuild.setManufacturer("motorola")
        // Japan is unsupported, so no power-on shows the sheet, but the counts still grow:
        // switching to the US makes the sheet due at once.
        Locale.setDefault(Locale.JAPAN)
        assertEquals(listOf(false, false, false), (1..3).map { powerOn() })
        Locale.setDefault(Locale.US)
        assertEquals(true, interactor.shouldShowVoiceDiscovery())
        // Once the sheet is displayed, the next power-on no longer shows it.
        interactor.setVoiceDiscoveryDisplayed()
        assertEquals(false, powerOn())
    }
}
