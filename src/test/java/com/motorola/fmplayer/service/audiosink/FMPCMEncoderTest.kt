/*
 * Feeds 3000 bytes of PCM to the recording encoder in two buffers followed by a null one. The
 * shadow content resolver captures what the encoder writes to the content URI, and the test walks
 * that output frame by frame. Each 7-byte header is checked field by field. Its 13-bit length
 * moves the cursor to the next frame. The payloads joined together must equal the input.
 */
package com.motorola.fmplayer.service.audiosink

import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** What the recording encoder writes: AAC frames, each behind its ADTS header. */
@RunWith(RobolectricTestRunner::class)
class FMPCMEncoderTest {

    @Test
    fun everyFrameCarriesAnAdtsHeaderForItsLengthRateAndChannels() {
        val app = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://media/external_primary/audio/media/3")
        val file = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, file)
        // Values cycle through 0 to 250, so dropped or reordered bytes change the joined payload.
        val pcm = ByteArray(3000) { (it % 251).toByte() }

        FMPCMEncoder().apply {
            start(app, 44100, 2, 128000, uri)
            encodeBuffer(pcm, 2000)
            encodeBuffer(pcm.copyOfRange(2000, 3000), 1000)
            // The null, zero-length buffer comes last before stop, and every byte of both earlier
            // buffers must still reach the output.
            encodeBuffer(null, 0)
            stop()
        }

        val bytes = file.toByteArray()
        val payload = ByteArrayOutputStream()
        var at = 0
        var frames = 0
        while (at < bytes.size) {
            // Masking with 0xFF turns each signed byte into 0 to 255 before the bit fields are
            // read.
            val header = IntArray(7) { bytes[at + it].toInt() and 0xFF }
            assertEquals(0xFF, header[0])
            assertEquals(0xF1, header[1]) // MPEG-4, no CRC
            assertEquals(1, header[2] shr 6) // AAC-LC
            assertEquals(4, (header[2] shr 2) and 0xF) // 44100 Hz
            assertEquals(2, ((header[2] and 1) shl 2) or (header[3] shr 6)) // stereo
            // The length takes 2 bits of header[3], all 8 of header[4] and the top 3 of header[5].
            // It counts the header too, which is why only length - 7 bytes are copied as payload.
            val length = ((header[3] and 3) shl 11) or (header[4] shl 3) or (header[5] shr 5)
            assertEquals(0x7FF, ((header[5] and 0x1F) shl 6) or (header[6] shr 2)) // variable rate
            payload.write(bytes, at + 7, length - 7)
            at += length
            frames++
        }
        // The last frame must end exactly at the end of the output, not run past it.
        assertEquals(bytes.size, at)
        // More than one frame shows the 3000 bytes were split across several frames.
        assertTrue(frames > 1)
        // Robolectric's stand-in codec passes the samples through, so the frames hold them in order.
        assertArrayEquals(pcm, payload.toByteArray())
    }
}
