package com.motorola.fmplayer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/** The check the internal migration runs on a legacy recording folder before its files move. */
@RunWith(RobolectricTestRunner::class)
class AACHeaderInspectorTest {

    /** frames ADTS frames of 27 bytes (44.1 kHz stereo AAC-LC), each a 7-byte header and 20 zero bytes. */
    private fun adts(frames: Int) = ByteArray(27 * frames) { i ->
        byteArrayOf(-1, 0xF1.toByte(), 0x50, 0x80.toByte(), 0x03, 0x7F, 0xFC.toByte()).getOrElse(i % 27) { 0 }
    }

    @Test
    fun trimsWhatFollowsTheLastWholeFrameAndLeavesOtherFiles() {
        val dir = Files.createTempDirectory("fmrecording").toFile()
        val files = mapOf(
            "cut.aac" to adts(3) + adts(1).copyOf(10),
            "tail.AAC" to adts(2) + "garbage".toByteArray(),
            "whole.aac" to adts(4),
            "text.aac" to "not a recording".toByteArray(),
            "cut.amr" to adts(1) + adts(1).copyOf(3)
        )
        files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }

        assertEquals(2, AACHeaderInspector(dir).checkHeaders(RuntimeEnvironment.getApplication()))
        assertEquals(mapOf("cut.aac" to 81L, "tail.AAC" to 54L, "whole.aac" to 108L, "text.aac" to 15L, "cut.amr" to 30L),
            dir.listFiles()!!.associate { it.name to it.length() })
    }
}
