/*
 * Keeps a single counter, reported as one checkin tuple under key mfc. reset zeroes it, so
 * getTuples must be read first.
 */
package com.motorola.fmplayer.checkin

import java.util.Vector
import org.koin.standalone.KoinComponent

/**
 * Counts feedback clicks since the last reset; incrementFeedbackClicked raises this count.
 */
class FeedbackCheckinData : KoinComponent {

    companion object {
        private const val KEY_FEEDBACK_CLICKED_COUNT = "mfc"
    }

    private var feedbackClicked = 0

    fun incrementFeedbackClicked() {
        feedbackClicked++
    }

    fun getTuples(): Collection<KeyValuePair> {
        val tuples = Vector<KeyValuePair>()

        // A zero count produces an empty collection rather than a zero-valued tuple.
        if (feedbackClicked > 0) {
            tuples.add(KeyValuePair(KEY_FEEDBACK_CLICKED_COUNT, feedbackClicked.toString()))
        }

        return tuples
    }

    fun reset() {
        feedbackClicked = 0
    }
}
