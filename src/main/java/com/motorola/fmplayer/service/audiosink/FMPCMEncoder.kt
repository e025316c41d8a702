package com.motorola.fmplayer.service.audiosink

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.io.OutputStream

/**
 * Encodes 16-bit PCM to AAC-LC with the platform's MediaCodec encoder and writes each encoded frame
 * behind its ADTS header, which makes the output a plain .aac stream, to the content Uri given to
 * [start]. All calls come from one thread (the recording thread).
 */
class FMPCMEncoder {

    private var codec: MediaCodec? = null
    private var output: OutputStream? = null
    private val bufferInfo = MediaCodec.BufferInfo()
    private var sampleRate = 0
    private var channelCount = 0
    private var bytesQueued = 0L
    private var ended = false

    @Throws(IOException::class)
    fun start(context: Context, sampleRate: Int, channelCount: Int, bitRate: Int, uri: Uri) {
        if (ADTS_SAMPLE_RATES.indexOf(sampleRate) < 0 || channelCount !in 1..7) {
            throw IOException("No ADTS form for $sampleRate Hz, $channelCount channels")
        }
        this.sampleRate = sampleRate
        this.channelCount = channelCount
        output = context.contentResolver.openOutputStream(uri) ?: throw IOException("Cannot write $uri")
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        }
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        } catch (e: RuntimeException) {
            release()
            throw IOException("AAC encoder unavailable", e)
        }
    }

    /**
     * Queues [size] bytes of [data] and writes what the encoder has ready; a null [data] ends the
     * stream and writes everything the encoder still holds.
     */
    @Throws(IOException::class)
    fun encodeBuffer(data: ByteArray?, size: Long) {
        val codec = codec ?: throw IOException("Encoder not started")
        try {
            if (data == null) {
                if (!ended) {
                    queue(codec, null, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    ended = true
                    while (drain(codec, TIMEOUT_US)) { }
                }
                return
            }
            var offset = 0
            val end = minOf(size, data.size.toLong()).toInt()
            while (offset < end) {
                offset += queue(codec, data, offset, end - offset, 0)
                drain(codec, 0)
            }
        } catch (e: IllegalStateException) {
            throw IOException("Encoding failed", e)
        }
    }

    @Throws(IOException::class)
    fun stop() {
        try {
            codec?.stop()
        } catch (e: IllegalStateException) {
            throw IOException("Encoder stop failed", e)
        } finally {
            release()
        }
    }

    private fun release() {
        codec?.release()
        codec = null
        output?.close()
        output = null
    }

    /** Copies up to [length] bytes into one input buffer; returns how many it took. */
    private fun queue(codec: MediaCodec, data: ByteArray?, offset: Int, length: Int, flags: Int): Int {
        var index = codec.dequeueInputBuffer(TIMEOUT_US)
        while (index < 0) {
            drain(codec, 0)
            index = codec.dequeueInputBuffer(TIMEOUT_US)
        }
        val buffer = codec.getInputBuffer(index)!!
        val taken = minOf(length, buffer.remaining())
        if (data != null) buffer.put(data, offset, taken)
        val frameBytes = 2L * channelCount
        codec.queueInputBuffer(index, 0, taken, bytesQueued / frameBytes * 1_000_000L / sampleRate, flags)
        bytesQueued += taken
        return taken
    }

    /** Writes the encoded frames that are ready; returns false once the end of stream is written. */
    private fun drain(codec: MediaCodec, timeoutUs: Long): Boolean {
        while (true) {
            val index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return true
            if (index < 0) continue // format or buffers changed: nothing to write
            val buffer = codec.getOutputBuffer(index)!!
            // The codec-specific data is what the ADTS header already says, so it is not written.
            if (bufferInfo.size > 0 && bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val frame = ByteArray(ADTS_HEADER_SIZE + bufferInfo.size)
                writeAdtsHeader(frame, sampleRate, channelCount)
                buffer.position(bufferInfo.offset)
                buffer.get(frame, ADTS_HEADER_SIZE, bufferInfo.size)
                output?.write(frame)
            }
            codec.releaseOutputBuffer(index, false)
            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return false
        }
    }

    companion object {
        private const val TIMEOUT_US = 10_000L
        const val ADTS_HEADER_SIZE = 7
        /** The sampling frequency index of ADTS is the position in this table. */
        private val ADTS_SAMPLE_RATES = listOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
        )

        /**
         * The 7-byte ADTS header (MPEG-4, no CRC, AAC-LC) of a frame whose whole length, header
         * included, is frame.size.
         */
        private fun writeAdtsHeader(frame: ByteArray, sampleRate: Int, channelCount: Int) {
            val length = frame.size
            val profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1
            val rateIndex = ADTS_SAMPLE_RATES.indexOf(sampleRate)
            frame[0] = 0xFF.toByte()
            frame[1] = 0xF1.toByte()
            frame[2] = ((profile shl 6) or (rateIndex shl 2) or (channelCount shr 2)).toByte()
            frame[3] = (((channelCount and 3) shl 6) or (length shr 11)).toByte()
            frame[4] = ((length shr 3) and 0xFF).toByte()
            frame[5] = (((length and 7) shl 5) or 0x1F).toByte()
            frame[6] = 0xFC.toByte()
        }
    }
}
