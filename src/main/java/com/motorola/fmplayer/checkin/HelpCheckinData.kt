/*
 * Counts help clicks since the last reset and reports them as one checkin tuple under key mhc. The
 * tuple is omitted while the count is zero.
 */
package com.motorola.fmplayer.checkin

import java.util.Vector
import org.koin.standalone.KoinComponent

class HelpCheckinData : KoinComponent {

    companion object {
        private const val KEY_HELP_CLICKED_COUNT = "mhc"
    }

    private var helpClicked = 0

    fun incrementHelpClicked() {
        helpClicked++
    }

    fun getTuples(): Collection<KeyValuePair> {
        val tuples = Vector<KeyValuePair>()

        if (helpClicked > 0) {
            tuples.add(KeyValuePair(KEY_HELP_CLICKED_COUNT, helpClicked.toString()))
        }

        return tuples
    }

    /**
     * getTuples should be called before this, since the count is lost.
     */
    fun reset() {
        helpClicked = 0
    }
}
