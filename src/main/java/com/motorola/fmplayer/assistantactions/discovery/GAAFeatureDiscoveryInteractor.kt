/*
 * Declares the discovery state the fragment reads and updates, including the current stage and the
 * "Not now" click time.
 */
package com.motorola.fmplayer.assistantactions.discovery

interface GAAFeatureDiscoveryInteractor {
    /**
     * Stages in the order the fragment advances them on "Not now".
     */
    enum class Rules {
        INITIAL_RULE, TIME_RULE, FREQUENCY_RULE
    }

    fun setNewUser()
    fun incrementDiscoveryCount()
    fun setVoiceDiscoveryDisplayed()
    fun shouldShowVoiceDiscovery(): Boolean
    fun isOlderUser(): Boolean
    fun getRulesShown(): Rules
    fun setNotNowClickedTime(timeClicked: Long)
    fun incrementFreqRuleCount()
    fun incrementRulesShown()
    fun setDuringDiscovery(duringDiscovery: Boolean)
    fun isDuringDiscovery(): Boolean
}
