/*
 * Checks how the callback stub turns the service's command codes into messages for a handler on
 * the main looper. Each call goes through deliver. deliver clears the captured list, makes the
 * call, drains the looper and returns the single message. It returns null both when nothing was
 * sent and when more than one message was sent. One test walks a table of codes, results and
 * values, and the other checks the bundle-carrying calls.
 */
package com.motorola.fmplayer.service

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service's callback codes as the main screen's handler receives them. */
@RunWith(RobolectricTestRunner::class)
class IMotoFMPlayerServiceCallbackStubTest {

    private val received = mutableListOf<Message>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The looper recycles a message once handleMessage returns, clearing what and data, so
            // a copy is kept instead.
            received += Message.obtain(msg)
        }
    }
    private val stub = IMotoFMPlayerServiceCallbackStub(handler, RuntimeEnvironment.getApplication())

    private fun deliver(send: () -> Unit): Message? {
        received.clear()
        send()
        shadowOf(Looper.getMainLooper()).idle()
        return received.singleOrNull()
    }

    @Test
    fun eachCodeBecomesTheScreensMessageWithItsValueAndResult() {
        // service code, result, value -> screen message (null: the screen is not told)
        val cases = listOf(
            Triple(0, true, 0) to 0, Triple(0, false, 0) to 4, Triple(1, true, 91700) to 6,
            Triple(1, false, 91700) to 7, Triple(2, true, 108000) to 8, Triple(3, true, 88100) to 14,
            Triple(4, true, 104800) to 13, Triple(5, false, 88100) to 5, Triple(6, false, 120000) to 31,
            Triple(8, true, 0) to 2, Triple(9, true, 0) to 3, Triple(10, true, 95300) to 20,
            Triple(10, false, 0) to null, Triple(11, true, 4) to 16, Triple(13, true, 1) to null,
            Triple(14, true, 0) to 19, Triple(15, false, 0) to 20, Triple(16, true, -2) to 1,
            Triple(17, true, 0) to 26, Triple(20, false, 0) to 33
        )
        // For example, code 0 maps to message 0 on success and message 4 on failure. Code 10 with
        // a failure and value 0 sends nothing.
        for ((call, what) in cases) {
            val (code, success, value) = call
            val message = deliver { stub.onCommandComplete(code, success, value) }
            // A null expectation matches when no single message arrived, since message?.what is
            // then null.
            assertEquals("code $code", what, message?.what)
            if (message != null) {
                // Both the value and the result are copied into the message's data under
                // FMPS_VALUE and FMPS_SUCCESS.
                assertEquals("code $code", value, message.data.getInt("FMPS_VALUE"))
                assertEquals("code $code", success, message.data.getBoolean("FMPS_SUCCESS"))
            }
        }
        // Code 12 is checked on its own, because its value is read back under FMPS_AUDIO_MODE.
        assertEquals(1, deliver { stub.onCommandComplete(12, true, 1) }!!.data.getInt("FMPS_AUDIO_MODE"))
    }

    @Test
    fun bundlesKeepTheirDataAndGainTheResult() {
        // Code 7 with a failure becomes message 32, and the caller's own keys survive in the
        // message's data.
        val named = deliver { stub.onCommandCompleteMultiData(7, false, Bundle().apply { putString("station_name", "JAZZ") }) }!!
        assertEquals(32, named.what)
        assertEquals("JAZZ", named.data.getString("station_name"))
        val uri = Uri.parse("content://media/external_primary/audio/media/7")
        val recorded = deliver { stub.onCommandCompleteMultiData(18, true, Bundle().apply { putParcelable("recording_path", uri) }) }!!
        assertEquals(27, recorded.what)
        assertEquals(uri, recorded.data.getParcelable<Uri>("recording_path"))
        // The stub adds FMPS_SUCCESS to the caller's bundle alongside the parcelable URI.
        assertEquals(true, recorded.data.getBoolean("FMPS_SUCCESS"))
    }
}
