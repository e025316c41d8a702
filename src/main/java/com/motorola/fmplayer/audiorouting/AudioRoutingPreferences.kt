/*
 * Keeps three three-way audio routing choices in the default SharedPreferences and translates
 * between the strings stored there, taken from string resources, and the object's own constants.
 * Getters read the stored string, defaulting to the always-ask resource value when the key is
 * missing, and map it to one of the three constants. Setters do the reverse mapping and write with
 * apply(). In either direction, any value that matches neither affirmative nor negative becomes
 * always ask.
 */
package com.motorola.fmplayer.audiorouting

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.fmplayer.R

object AudioRoutingPreferences {
    /**
     * Callers work only with these constants; the text actually stored comes from the pref_*_value
     * string resources, so the two sets can differ.
     */
    const val PREF_AFFIRMATIVE = "pref_affirmative"
    const val PREF_NEGATIVE = "pref_negative"
    const val PREF_ALWAYS_ASK = "pref_always_ask"

    /**
     * Example: if the speaker key was never written, getString returns the always-ask resource
     * value, which matches neither branch below, so PREF_ALWAYS_ASK is returned.
     */
    fun getPrefSetSpkOnAntennaDisc(context: Context): String {
        val pref =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                    context.getString(R.string.pref_speaker_on_antenna_disc_key),
                    context.getString(R.string.pref_always_ask_value)
                )

        // Plain equality checks, so a null or unexpected stored string falls through to
        // PREF_ALWAYS_ASK rather than throwing.
        return when {
            pref == context.getString(R.string.pref_affirmative_value) ->
                PREF_AFFIRMATIVE
            pref == context.getString(R.string.pref_negative_value) ->
                PREF_NEGATIVE
            else -> PREF_ALWAYS_ASK
        }
    }

    /**
     * Same read-and-map steps as the speaker getter, but under the Bluetooth key.
     */
    fun getPrefSetBTOnAntennaDisc(context: Context): String {
        val pref =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                    context.getString(R.string.pref_bluetooth_on_antenna_disc_key),
                    context.getString(R.string.pref_always_ask_value)
                )

        return when {
            pref == context.getString(R.string.pref_affirmative_value) ->
                PREF_AFFIRMATIVE
            pref == context.getString(R.string.pref_negative_value) ->
                PREF_NEGATIVE
            else -> PREF_ALWAYS_ASK
        }
    }

    /**
     * Same read-and-map steps, but under the automatic headphones key.
     */
    fun getPrefAutomaticUseHS(context: Context): String {
        val pref =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                    context.getString(R.string.pref_auto_headphones_key),
                    context.getString(R.string.pref_always_ask_value)
                )

        return when {
            pref == context.getString(R.string.pref_affirmative_value) ->
                PREF_AFFIRMATIVE
            pref == context.getString(R.string.pref_negative_value) ->
                PREF_NEGATIVE
            else -> PREF_ALWAYS_ASK
        }
    }

    /**
     * Passing any string other than PREF_AFFIRMATIVE or PREF_NEGATIVE stores the always-ask value.
     */
    fun setPrefSetSpkOnAntennaDisc(context: Context, pref: String) {
        val value = when (pref) {
            PREF_AFFIRMATIVE -> context.getString(R.string.pref_affirmative_value)
            PREF_NEGATIVE -> context.getString(R.string.pref_negative_value)
            else -> context.getString(R.string.pref_always_ask_value)
        }

        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a getter called right afterwards already sees the new value.
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit().putString(
                context.getString(R.string.pref_speaker_on_antenna_disc_key),
                value
            ).apply()
    }

    fun setPrefSetBTOnAntennaDisc(context: Context, pref: String) {
        val value = when (pref) {
            PREF_AFFIRMATIVE -> context.getString(R.string.pref_affirmative_value)
            PREF_NEGATIVE -> context.getString(R.string.pref_negative_value)
            else -> context.getString(R.string.pref_always_ask_value)
        }

        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit().putString(
                context.getString(R.string.pref_bluetooth_on_antenna_disc_key),
                value
            ).apply()
    }

    fun setPrefAutomaticUseHS(context: Context, pref: String) {
        val value = when (pref) {
            PREF_AFFIRMATIVE -> context.getString(R.string.pref_affirmative_value)
            PREF_NEGATIVE -> context.getString(R.string.pref_negative_value)
            else -> context.getString(R.string.pref_always_ask_value)
        }

        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit().putString(
                context.getString(R.string.pref_auto_headphones_key),
                value
            ).apply()
    }
}
