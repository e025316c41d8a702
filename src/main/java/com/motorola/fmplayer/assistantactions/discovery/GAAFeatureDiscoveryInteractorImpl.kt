package com.motorola.fmplayer.assistantactions.discovery

import android.content.Context
import com.motorola.fmplayer.assistantactions.GoogleAssistantActions
import com.motorola.fmplayer.assistantactions.discovery.GAAFeatureDiscoveryInteractor.Rules
import java.util.concurrent.TimeUnit

/**
 * When the voice discovery sheet shows, kept in preferences. The service counts each power-on;
 * the sheet's "not now" moves the rule on. Rules, in order:
 * - INITIAL_RULE: from the [INITIAL_RULE_STARTS]th power-on.
 * - TIME_RULE: [TIME_RULE_DELAY_MS] after "not now" was clicked.
 * - FREQUENCY_RULE: after [FREQUENCY_RULE_STARTS] power-ons under this rule.
 * Never again once displayed (learn more, or "not now" under the last rule), nor where voice
 * actions are not supported. An older user, one who had the app before its latest update, starts
 * at the time rule: the service moves them on at their first power-on and then sets them new.
 */
class GAAFeatureDiscoveryInteractorImpl(
    private val context: Context,
    private val googleAssistantActions: GoogleAssistantActions
) : GAAFeatureDiscoveryInteractor {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Set while the intro screen is open; not kept across processes. */
    @Volatile
    private var duringDiscovery = false

    override fun setNewUser() = prefs.edit().putBoolean(KEY_NEW_USER, true).apply()

    override fun incrementDiscoveryCount() = increment(KEY_DISCOVERY_COUNT)

    override fun setVoiceDiscoveryDisplayed() = prefs.edit().putBoolean(KEY_DISPLAYED, true).apply()

    override fun shouldShowVoiceDiscovery(): Boolean {
        if (prefs.getBoolean(KEY_DISPLAYED, false) || !googleAssistantActions.isSupported()) return false
        return when (getRulesShown()) {
            Rules.INITIAL_RULE -> prefs.getInt(KEY_DISCOVERY_COUNT, 0) >= INITIAL_RULE_STARTS
            Rules.TIME_RULE -> System.currentTimeMillis() - prefs.getLong(KEY_NOT_NOW_TIME, 0) >= TIME_RULE_DELAY_MS
            Rules.FREQUENCY_RULE -> prefs.getInt(KEY_FREQ_RULE_COUNT, 0) >= FREQUENCY_RULE_STARTS
        }
    }

    override fun isOlderUser(): Boolean {
        if (prefs.getBoolean(KEY_NEW_USER, false) || prefs.getInt(KEY_DISCOVERY_COUNT, 0) > 1) return false
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return info.firstInstallTime < info.lastUpdateTime
    }

    override fun getRulesShown(): Rules = Rules.values()[prefs.getInt(KEY_RULES_SHOWN, 0).coerceIn(0, Rules.values().size - 1)]

    override fun setNotNowClickedTime(timeClicked: Long) = prefs.edit().putLong(KEY_NOT_NOW_TIME, timeClicked).apply()

    override fun incrementFreqRuleCount() = increment(KEY_FREQ_RULE_COUNT)

    /** The frequency rule counts the power-ons since it began. */
    override fun incrementRulesShown() {
        val next = (getRulesShown().ordinal + 1).coerceAtMost(Rules.FREQUENCY_RULE.ordinal)
        prefs.edit().putInt(KEY_RULES_SHOWN, next).putInt(KEY_FREQ_RULE_COUNT, 0).apply()
    }

    override fun setDuringDiscovery(duringDiscovery: Boolean) {
        this.duringDiscovery = duringDiscovery
    }

    override fun isDuringDiscovery() = duringDiscovery

    private fun increment(key: String) = prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()

    companion object {
        const val INITIAL_RULE_STARTS = 2
        val TIME_RULE_DELAY_MS = TimeUnit.DAYS.toMillis(7)
        const val FREQUENCY_RULE_STARTS = 5

        private const val PREFS_NAME = "gaa_feature_discovery"
        private const val KEY_NEW_USER = "new_user"
        private const val KEY_DISCOVERY_COUNT = "discovery_count"
        private const val KEY_DISPLAYED = "voice_discovery_displayed"
        private const val KEY_RULES_SHOWN = "rules_shown"
        private const val KEY_NOT_NOW_TIME = "not_now_clicked_time"
        private const val KEY_FREQ_RULE_COUNT = "freq_rule_count"
    }
}
