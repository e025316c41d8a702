/*
 * Shows AssistantActionErrorDialog for one error at a time on a plain FragmentActivity, and reads
 * back its title, message and buttons through Robolectric shadows. The out-of-range dialog cannot
 * be cancelled, and its positive button only closes it without starting anything. The
 * station-not-found dialog also has "Try again", which starts an activity with
 * ACTION_VOICE_COMMAND.
 */
package com.motorola.fmplayer.assistantactions

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The dialog the main screen shows when the service could not carry out a voice tune. */
@RunWith(RobolectricTestRunner::class)
class AssistantActionErrorDialogTest {

    /**
     * lazy, so the activity is built inside a test, under the Robolectric runner.
     */
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    /**
     * idle lets the fragment transaction run, so the latest alert dialog is the one just shown.
     */
    private fun show(error: AssistantActionError): AlertDialog {
        AssistantActionErrorDialog.create(activity, error).showAllowingStateLoss(activity.supportFragmentManager, "error_dialog")
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * Gives "title / message" for a single string comparison.
     */
    private fun AlertDialog.texts() = listOf(shadowOf(this).title, shadowOf(this).message).joinToString(" / ")

    @Test
    fun eachErrorSaysWhatFailedAndTryAgainCallsTheAssistant() {
        val outOfRange = show(AssistantActionError.FrequencyOutOfBounds)
        assertEquals("Frequency out of range / That frequency is outside the FM band of your region.", outOfRange.texts())
        assertFalse(shadowOf(outOfRange).isCancelable)
        outOfRange.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(outOfRange.isShowing)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        val noMatch = show(AssistantActionError.NoFrequencyMatchForName)
        assertEquals("Station not found / No station has that name. Try another name or a frequency.", noMatch.texts())
        assertEquals("Try again", noMatch.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        noMatch.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_VOICE_COMMAND, shadowOf(activity).nextStartedActivity.action)
    }
}
