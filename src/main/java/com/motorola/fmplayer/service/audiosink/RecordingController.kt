/*
 * RecordingController writes incoming PCM audio buffers into an encoded recording file on a
 * dedicated background thread. The public methods only post messages to a handler on that thread,
 * so start, encode, stop, disk-space checks and storage-removal failures are handled one at a
 * time, in order. A start registers a storage-media receiver and schedules a disk-space check
 * every 30 seconds. A stop closes the encoder, finalizes and validates the file, deletes it on
 * failure, reports through the callback and clears every pending message. The constructor starts
 * the thread, so quit() must be called when the controller is no longer needed.
 */
package com.motorola.fmplayer.service.audiosink

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.storage.StorageVolume
import android.text.TextUtils
import android.util.Log

import com.motorola.fmplayer.recording.FMRecordingUtils
import com.motorola.fmplayer.recording.FileSystemHelper
import com.motorola.fmplayer.utils.Logger
import com.motorola.fmplayer.utils.Logger.DEBUG

import java.io.IOException

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Both callback methods are invoked on the recording thread, not the main thread.
 */
class RecordingController(
    private val context: Context,
    private val recordingCallback: RecordingCallback?
) : KoinComponent {

    /**
     * Both helpers are resolved lazily through Koin on first use.
     */
    private val fileSystemHelper: FileSystemHelper by inject()
    private val fmRecordingUtils: FMRecordingUtils by inject()
    /**
     * Assigned in init only after the thread is started, because the handler needs that thread's
     * looper.
     */
    private val handler: Handler
    private val handlerThread = HandlerThread(THREAD_NAME_RECORDING)
    /**
     * Non-null exactly while a recording is active; it guards against duplicate starts and makes
     * encode messages no-ops when nothing is recording.
     */
    private var encoder: FMPCMEncoder? = null
    /**
     * Not cleared on stop; after a successful finish it holds the URI returned by
     * setRecordingFinished instead of the one passed to startRecording.
     */
    private var recordingUri: Uri? = null
    /**
     * Null whenever the storage receiver is not registered, so registering and unregistering twice
     * is harmless.
     */
    private var sdCardUnmountedReceiver: BroadcastReceiver? = null

    interface RecordingCallback {
        fun recordingStarted(status: Boolean)
        fun recordingStopped(status: Boolean, uri: Uri?)
    }

    init {
        // getLooper() on a HandlerThread waits until the looper exists, so the thread must be
        // started first.
        handlerThread.start()
        handler = RecordingHandler(handlerThread.looper)
    }

    /**
     * Start recording the audio stream
     *
     * @param uri The file where audio should be recorded to
     */
    fun startRecording(uri: Uri?) {
        val message = handler.obtainMessage(WHAT_START_RECORDING)
        val data = Bundle().also {
            // A null URI is allowed here; the start handler then reports recordingStarted(false).
            it.putParcelable(RECORDING_FILE_PATH, uri)
        }
        message.data = data
        handler.sendMessage(message)
    }

    /**
     * Encodes the audio stream
     *
     * @param array The audio stream that should be recorded
     */
    fun encode(array: ByteArray) {
        // Each buffer is queued as its own message and encoded later on the recording thread,
        // after this call has returned.
        val message = handler.obtainMessage(WHAT_ENCODE)
        val data = Bundle()
        data.putByteArray(ENCODE_BUNDLE, array)
        message.data = data
        handler.sendMessage(message)
    }

    /**
     * Stop recording the audio stream
     */
    fun stopRecording() {
        // Treated as a normal stop, so the file is kept if it validates.
        handler.sendEmptyMessage(WHAT_STOP_RECORDING)
    }

    /**
     * Stops the thread of the recording controller
     */
    fun quit() {
        if (DEBUG) Log.d(TAG, "quit() called")
        // Quitting drops any pending messages, so a stop that is still queued will not finalize
        // the file or unregister the receiver.
        handlerThread.quit()
    }

    /**
     * Handle message to start recording the audio stream in the background
     */
    private fun handleStartRecording(uri: Uri?) {
        if (DEBUG) Log.d(
            TAG,
            "handleStartRecording() uri = [$uri]"
        )
        // Called before the encoder check, but the receiver's null guard prevents a second
        // registration on a repeated start.
        registerStorageMediaListener()
        // A start while a recording is active is ignored and produces no callback.
        if (encoder == null) {
            recordingUri = uri
            // Evaluates to null when the URI is null or there is no recording space; for example,
            // with uri = null both takeIf and let are skipped and the callback receives false.
            val hasStarted = recordingUri
                ?.takeIf { uri -> fmRecordingUtils.hasRecordingSpaceAvailable(context) }
                ?.let {
                    try {
                        encoder = FMPCMEncoder()
                        encoder?.start(
                            context,
                            AUDIO_FREQUENCY,
                            AUDIO_CHANNEL_COUNT,
                            BIT_RATE,
                            it
                        )

                        // Starts the periodic check; handleCheckDiskSpace reposts itself until a
                        // stop clears the queue.
                        handler.sendEmptyMessageDelayed(WHAT_CHECK_DISK_SPACE, INTERVAL_CHECK_DISK)

                        true

                    } catch (e: IOException) {
                        if (DEBUG) Log.e(TAG, "handleStartRecording failed for uri: $it", e)
                        // Reset so a later start message can try again.
                        encoder = null

                        false
                    }
                }
            if (DEBUG) Log.d(TAG, "Recording started status: $hasStarted")
            recordingCallback?.recordingStarted(hasStarted ?: false)
        }
    }

    /**
     * Handle message to encode the audio stream in the background
     */
    private fun handleEncode(data: ByteArray?) {
        // Does nothing before a start, after a stop, or when the bundle held no array.
        encoder
            ?.takeIf { data != null }
            ?.let {
                try {
                    it.encodeBuffer(data, data!!.size.toLong())
                } catch (e: IOException) {
                    // A write failure counts as corruption, so the partial file is deleted and the
                    // callback reports failure.
                    handleStopRecording(true)
                }
            }
    }

    /**
     * Handle message to stop recording the audio stream in the background
     *
     * @param corrupted True if the recording has been corrupted
     */
    private fun handleStopRecording(corrupted: Boolean) {
        if (DEBUG) Log.d(
            TAG,
            "handleStopRecording() isError = [$corrupted]"
        )
        // Runs even when no encoder exists, so a start that failed still releases its receiver.
        unregisterStorageMediaListener()

        encoder
            ?.let {
                var success = !corrupted
                try {
                    it.encodeBuffer(null, 0)
                    it.stop()
                    // Success stays true only if the stop was not marked corrupted, a URI exists
                    // and validateFile accepts the finished file. For example, corrupted = true
                    // makes takeIf yield null, so success is false and no validation runs.
                    success = success
                        .takeIf { it }
                        ?.run {
                            recordingUri
                                ?.let { recordingUri ->
                                    fmRecordingUtils.setRecordingFinished(context, recordingUri)
                                        ?.let { finishedUri -> this@RecordingController.recordingUri = finishedUri }
                                    validateFile(this@RecordingController.recordingUri)
                                } ?: false
                        } ?: false
                } catch (e: IOException) {
                    if (DEBUG) Log.d(TAG, "Exception when closing stream - [" + e.message + "]")
                    success = false
                } finally {
                    // Cleared in every case, so buffers that arrive after this point are dropped.
                    encoder = null
                    when (success) {
                        false -> {
                            // A failed or corrupted recording is deleted; the callback still
                            // receives its URI.
                            recordingUri?.let { recordingUri ->
                                if (!discard(recordingUri))
                                    if (DEBUG) Log.d(TAG, "Couldn't discard file at $recordingUri")
                            } ?: run { if (DEBUG) Log.d(TAG, "Couldn't discard file, uri is null") }
                        }
                        true -> {}
                    }
                    recordingCallback?.recordingStopped(success, recordingUri)
                    // Removes every pending message, including the disk-check loop, queued buffers
                    // and any start posted behind this stop.
                    handler.removeCallbacksAndMessages(null)
                }
                if (DEBUG) Log.d(TAG, "Recording stopped status: $success")
            }
    }

    /**
     * Discard uri
     */
    private fun discard(uri: Uri): Boolean {
        if (DEBUG) Log.d(TAG, "Discarding corrupted file at [$uri].")
        return fileSystemHelper.delete(context, uri)
    }

    /**
     * Check if there is valid audio on the file
     * @param uri file uri
     * @return validate state
     */
    private fun validateFile(uri: Uri?): Boolean {
        if (DEBUG) Log.d(TAG, "validateFile() uri = [$uri]")
        // Returns true only when the duration metadata is numeric and greater than zero; a null
        // URI, missing or non-numeric metadata, or an exception gives false.
        return uri?.let {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)

                retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.takeIf { duration -> TextUtils.isDigitsOnly(duration) }
                    ?.toLong()
                    ?.let { duration ->
                        return@let (duration > 0).also {
                            if (!it) Log.e(TAG, "Audio file [$uri] is corrupted")
                        }
                    }
            } catch (ex: Exception) {
                if (DEBUG) Log.e(TAG, "Error when inspecting [$uri]", ex)
                null
            } finally {
                // Runs on both the success and the exception path, so the retriever is always
                // released.
                retriever.release()
            }
        } ?: false
    }

    /**
     * Handle message to check for disk space availability.
     * If there's no more space available, recording is automatically terminated
     */
    private fun handleCheckDiskSpace() {
        if (DEBUG) Log.d(TAG, "handleCheckDiskSpace() called")
        // Running out of space stops the recording as non-corrupted, so the audio written so far
        // is validated and kept rather than deleted.
        if (recordingUri != null && !fmRecordingUtils.hasRecordingSpaceAvailable(context)) {
            if (DEBUG) Log.d(TAG, "No more space available, cancelling current recording")
            handleStopRecording(false)
        } else {
            // Also reached when recordingUri is null, so the check keeps repeating until a stop
            // removes it.
            handler.sendEmptyMessageDelayed(WHAT_CHECK_DISK_SPACE, INTERVAL_CHECK_DISK)
        }
    }

    /**
     * Register storage media listener to check for removed sd card storage media
     */
    private fun registerStorageMediaListener() {
        if (DEBUG) Log.d(TAG, "registerStorageMediaListener()")
        if (sdCardUnmountedReceiver == null) {
            // Registered without a handler, so onReceive runs on the main thread; it therefore
            // posts a stop message instead of stopping the recording directly.
            sdCardUnmountedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (DEBUG) Log.d(
                        TAG,
                        "Received $intent"
                    )
                    val action = intent.action
                    if (action != null && (action == Intent.ACTION_MEDIA_UNMOUNTED
                                || action == Intent.ACTION_MEDIA_REMOVED
                                || action == Intent.ACTION_MEDIA_EJECT)
                    ) {
                        checkUnmountedVolume(intent)
                    }
                }
            }

            val filter: IntentFilter = IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                // With a data scheme set, the filter matches only broadcasts whose data URI uses
                // the file scheme.
                addDataScheme(ContentResolver.SCHEME_FILE)
            }

            context.registerReceiver(sdCardUnmountedReceiver, filter)
        }
    }

    /**
     * Check if current recording volume was unmounted
     * @param unmountIntent the unmounted volume broadcast
     */
    private fun checkUnmountedVolume(unmountIntent: Intent) {
        if (DEBUG) Log.d(
            TAG,
            "checkUnmountedVolume() intent = [$unmountIntent]"
        )
        // Broadcasts without data are ignored.
        val data = unmountIntent.data
        if (data != null) {
            recordingUri?.let { recordingUri ->
                if (ContentResolver.SCHEME_FILE == recordingUri.scheme) {
                    val filePath = data.path
                    if (DEBUG) Log.d(
                        TAG,
                        "checkUnmountedVolume: Unmounted path - [$filePath], current recording path - [$recordingUri]"
                    )
                    if (filePath != null && recordingUri.path
                            ?.startsWith(filePath) == true
                    ) {
                        if (DEBUG) Log.d(TAG, "Stopping recording with failure.")
                        // The error stop marks the recording as corrupted, so its file is deleted.
                        handler.sendEmptyMessage(WHAT_STOP_RECORDING_ERROR)
                    }
                } else if (ContentResolver.SCHEME_CONTENT == recordingUri.scheme) {
                    val volumeUuid = fileSystemHelper.getVolumeUuidFromUri(recordingUri)
                    val unmountedVolume: StorageVolume? =
                        unmountIntent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME)
                    if (DEBUG) Log.d(
                        TAG,
                        "Received unmounted intent. Unmounted volume - [$unmountedVolume], current recording volume uuid - [$volumeUuid]"
                    )
                    if (volumeUuid != null && unmountedVolume != null
                        && volumeUuid.lowercase() == unmountedVolume.uuid?.lowercase()
                    ) {
                        if (DEBUG) Log.d(TAG, "Stopping recording with failure.")
                        handler.sendEmptyMessage(WHAT_STOP_RECORDING_ERROR)
                    }
                }
            }
        }
    }

    /**
     * Unregister the sd card unmounted receiver
     */
    private fun unregisterStorageMediaListener() {
        if (DEBUG) Log.d(TAG, "unregisterStorageMediaListener()")
        // An IllegalArgumentException from a receiver that is not registered is only logged; the
        // field is cleared either way.
        sdCardUnmountedReceiver?.let { receiver ->
            try {
                context.unregisterReceiver(receiver)
            } catch (ex: IllegalArgumentException) {
                if (DEBUG) Log.e(
                    TAG,
                    "IllegalArgumentException when trying to unregister receiver",
                    ex
                )
            } finally {
                sdCardUnmountedReceiver = null
            }
        }
    }

    /**
     * Custom handler to run recording stream in background thread
     */
    private inner class RecordingHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Message codes without a case are ignored.
            when (msg.what) {
                WHAT_START_RECORDING -> handleStartRecording(msg.data.getParcelable(RECORDING_FILE_PATH))
                WHAT_ENCODE -> handleEncode(msg.data.getByteArray(ENCODE_BUNDLE))
                WHAT_STOP_RECORDING -> handleStopRecording(false)
                WHAT_STOP_RECORDING_ERROR -> handleStopRecording(true)
                WHAT_CHECK_DISK_SPACE -> handleCheckDiskSpace()
            }
        }
    }

    companion object {
        private val TAG = Logger.getTag()

        /**
         * These three values are the sample rate, channel count and bit rate passed to every
         * encoder start.
         */
        private const val AUDIO_FREQUENCY = 44100
        private const val AUDIO_CHANNEL_COUNT = 2
        private const val BIT_RATE = 128000

        private const val THREAD_NAME_RECORDING = "RecordingThread"

        /**
         * Interval for checking the disk space availability
         */
        private const val INTERVAL_CHECK_DISK: Long = 30000

        /**
         * These codes must stay distinct because handleMessage dispatches on them.
         */
        private const val WHAT_START_RECORDING = 0
        private const val WHAT_ENCODE = 1
        private const val WHAT_STOP_RECORDING = 2
        private const val WHAT_STOP_RECORDING_ERROR = 3
        private const val WHAT_CHECK_DISK_SPACE = 4

        /**
         * Public key under which startRecording stores the target URI in the message bundle.
         */
        const val RECORDING_FILE_PATH = "com.motorola.fmplayer.recordingfile"
        private const val ENCODE_BUNDLE = "com.motorola.fmplayer.recordingencoder"
    }
}
