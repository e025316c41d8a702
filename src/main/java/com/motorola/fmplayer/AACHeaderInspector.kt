package com.motorola.fmplayer

import android.content.Context
import com.motorola.fmplayer.utils.Logger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Checks the ADTS frame headers of the .aac recordings in a legacy recording directory before
 * they move. A recording cut off while it was written ends in a partial frame or in bytes that are
 * no frame; those are trimmed away so that only whole frames remain. A file whose first bytes are
 * no ADTS header is left as it is.
 */
class AACHeaderInspector(private val directory: File) {

    /** Returns the number of files that were trimmed. The context is not needed on disk. */
    @Suppress("UNUSED_PARAMETER")
    fun checkHeaders(context: Context): Int =
        directory.listFiles { file -> file.isFile && file.name.endsWith(".aac", ignoreCase = true) }
            .orEmpty()
            .count { trim(it) }

    private fun trim(file: File): Boolean = try {
        val validLength = wholeFramesLength(file)
        if (validLength in 1 until file.length()) {
            Logger.d(TAG, "Trimming ${file.name} from ${file.length()} to $validLength bytes")
            RandomAccessFile(file, "rw").use { it.setLength(validLength) }
            true
        } else {
            false
        }
    } catch (e: IOException) {
        Logger.e(TAG, "Could not check ${file.name} - ${e.message}")
        false
    }

    /** The length of the run of whole ADTS frames at the start of the file. */
    private fun wholeFramesLength(file: File): Long = RandomAccessFile(file, "r").use { raf ->
        val buffer = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length())
        var position = 0
        while (position + HEADER_SIZE <= buffer.limit()) {
            val frameLength = frameLength(buffer, position)
            if (frameLength < HEADER_SIZE || position + frameLength > buffer.limit()) {
                break
            }
            position += frameLength
        }
        position.toLong()
    }

    /**
     * The frame length that the header at position gives (13 bits over bytes 3-5, header
     * included), or -1 without the 12-bit sync word, layer 0 and a known sampling rate.
     */
    private fun frameLength(buffer: ByteBuffer, position: Int): Int {
        val b = IntArray(HEADER_SIZE) { buffer.get(position + it).toInt() and 0xFF }
        if (b[0] != 0xFF || b[1] and 0xF6 != 0xF0 || (b[2] shr 2) and 0x0F > MAX_SAMPLING_INDEX) {
            return -1
        }
        return (b[3] and 0x03 shl 11) or (b[4] shl 3) or (b[5] shr 5)
    }

    private companion object {
        val TAG = Logger.getTag()
        const val HEADER_SIZE = 7
        const val MAX_SAMPLING_INDEX = 12
    }
}
