/*
 * Collects radio usage between sessions behind one lock: every public call is a static
 * synchronized method on this object, so the service and the screens can report from any thread.
 * Counters are handed to the holder objects, while one-off events are appended to the events list
 * as a short key and a compressed value. endSession reads every holder and the list into one list
 * of key/value pairs, then resets them all, so each report lands in exactly one session.
 */
package com.motorola.fmplayer.checkin

import com.motorola.fmplayer.assistantactions.AssistantActionError
import com.motorola.fmplayer.checkin.model.CheckinRecord
import java.util.concurrent.TimeUnit

/**
 * Where the screens and the service report usage. Each count goes to its holder; values that have
 * no holder are kept here in the order they came. FMCheckinService takes them all as one session
 * event when the radio stops.
 */
object CheckinMethods {

    /**
     * Short keys name the tuples in the session result: duration comes first, the stop cause only
     * when one was reported, and the rest are event kinds that may repeat.
     */
    private const val KEY_SESSION_DURATION = "d"
    private const val KEY_STOPPED_VIA = "sv"
    private const val KEY_RECORDING = "rec"
    private const val KEY_SCAN = "scan"
    private const val KEY_SEEK_TUNE = "st"
    private const val KEY_TAB = "tab"
    private const val KEY_AUDIO_OUTPUT = "ao"

    /**
     * Each holder keeps its own counters and later gives them up as tuples through getTuples and
     * clears them through reset; endSession calls both on each one.
     */
    private val helpCheckinData = HelpCheckinData()
    private val feedbackCheckinData = FeedbackCheckinData()
    private val presetsCheckinData = PresetsCheckinData()
    private val gaaFeatureCheckinData = GAAFeatureCheckinData()
    private val orientationTracker = CheckinOrientationTracker()

    /**
     * It grows with every event and keeps duplicates in the order they arrived, until endSession
     * clears it.
     */
    private val events = ArrayList<KeyValuePair>()

    /** How the last radio session was stopped; -1 until a stop is reported. */
    private var stoppedVia = -1

    @JvmStatic @Synchronized
    fun orientationChanged(orientation: CheckinOrientation) {
        orientationTracker.orientationChanged(orientation)
    }

    @JvmStatic @Synchronized
    fun incrementHelpClicked() {
        helpCheckinData.incrementHelpClicked()
    }

    @JvmStatic @Synchronized
    fun incrementFeedbackClicked() {
        feedbackCheckinData.incrementFeedbackClicked()
    }

    @JvmStatic @Synchronized
    fun loadPresetClicked() {
        presetsCheckinData.loadPresetClick()
    }

    @JvmStatic @Synchronized
    fun updateStoppedVia(via: Int) {
        stoppedVia = via
    }

    /** A duration or a fail cause of -1 is left out of the value. */
    @JvmStatic @Synchronized
    fun recordingEvent(durationMs: Long, failCause: Int) {
        events.add(KeyValuePair(KEY_RECORDING, CheckinRecord(durationMs, failCause).toCompressedFormat()))
    }

    @JvmStatic @Synchronized
    fun scan(count: Int, band: Int, rdsCount: Int, completed: Boolean) {
        // The completed flag is turned into 1 or 0 so all four values are ints; for example 12
        // stations on band 1 with 3 RDS names, finished, gives the values 12, 1, 3, 1.
        events.add(KeyValuePair(KEY_SCAN, listOf(count, band, rdsCount, if (completed) 1 else 0).toCompressedString()))
    }

    @JvmStatic @Synchronized
    fun seekTune(source: String, type: Int) {
        events.add(KeyValuePair(KEY_SEEK_TUNE, listOf(source, type).toCompressedString()))
    }

    @JvmStatic @Synchronized
    fun tabEvent(tab: Int, durationMs: Long) {
        // toSeconds truncates, so 1999 ms is reported as 1 and any stay under a second as 0.
        events.add(KeyValuePair(KEY_TAB, listOf(tab, TimeUnit.MILLISECONDS.toSeconds(durationMs)).toCompressedString()))
    }

    @JvmStatic @Synchronized
    fun audioOutputChanged(device: String, durationMs: Long) {
        events.add(KeyValuePair(KEY_AUDIO_OUTPUT, listOf(device, TimeUnit.MILLISECONDS.toSeconds(durationMs)).toCompressedString()))
    }

    @JvmStatic @Synchronized
    fun voiceCommandError(error: AssistantActionError) {
        // Each error kind bumps its own counter in the assistant holder rather than adding to the
        // event list.
        when (error) {
            AssistantActionError.FrequencyFormat -> gaaFeatureCheckinData.frequencyFormatError()
            AssistantActionError.NoFrequencyMatchForName -> gaaFeatureCheckinData.noFrequencyForStationName()
            AssistantActionError.FrequencyOutOfBounds -> gaaFeatureCheckinData.frequencyOutOfBoundsError()
            AssistantActionError.NoFavoritesForTuneAction -> gaaFeatureCheckinData.noFavoritesForTuneActionError()
            AssistantActionError.EmptyStationName -> gaaFeatureCheckinData.emptyStationNameError()
            AssistantActionError.NoFavoriteStation -> gaaFeatureCheckinData.noFavoriteStationError()
        }
    }

    @JvmStatic @Synchronized
    fun assistantActionsDiscoveryLearnMoreClicked() {
        gaaFeatureCheckinData.discoveryLearnMoreClick()
    }

    @JvmStatic @Synchronized
    fun assistantActionsDiscoveryNotNowClicked() {
        gaaFeatureCheckinData.discoveryNotNowClick()
    }

    @JvmStatic @Synchronized
    fun assistantActionsVoiceCommandsClicked() {
        gaaFeatureCheckinData.voiceCommandsClick()
    }

    @JvmStatic @Synchronized
    fun voiceCommandDuringDiscovery() {
        gaaFeatureCheckinData.voiceCommandDuringDiscovery()
    }

    @JvmStatic @Synchronized
    fun openVoiceCommand() {
        gaaFeatureCheckinData.openVoiceCommand()
    }

    @JvmStatic @Synchronized
    fun closeVoiceCommand() {
        gaaFeatureCheckinData.closeVoiceCommand()
    }

    @JvmStatic @Synchronized
    fun scanVoiceCommand() {
        gaaFeatureCheckinData.scanVoiceCommand()
    }

    @JvmStatic @Synchronized
    fun playFavoriteVoiceCommand() {
        gaaFeatureCheckinData.playFavoriteVoiceCommand()
    }

    /** True when the request named a station, false when it gave a frequency. */
    @JvmStatic @Synchronized
    fun tuneVoiceCommand(byStationName: Boolean) {
        if (byStationName) {
            gaaFeatureCheckinData.tuneByStationNameVoiceCommand()
        } else {
            gaaFeatureCheckinData.tuneByFrequencyVoiceCommand()
        }
    }

    /**
     * Everything reported since the last session, led by the session's length, after which every
     * holder starts over.
     */
    @JvmStatic @Synchronized
    internal fun endSession(durationMs: Long): List<KeyValuePair> {
        // This runs before the presets' tuples are read, so whatever it loads goes into this
        // session's report.
        presetsCheckinData.loadPresetsSize()
        val tuples = arrayListOf(KeyValuePair(KEY_SESSION_DURATION, durationMs.toString()))
        // A value of -1 means no stop was reported this session, and then no sv tuple is added at
        // all.
        if (stoppedVia >= 0) tuples.add(KeyValuePair(KEY_STOPPED_VIA, stoppedVia.toString()))
        tuples.addAll(helpCheckinData.getTuples())
        tuples.addAll(feedbackCheckinData.getTuples())
        tuples.addAll(presetsCheckinData.getTuples())
        tuples.addAll(gaaFeatureCheckinData.getTuples())
        tuples.addAll(orientationTracker.getTuples())
        // Events go last, in arrival order; addAll copies the elements, so clearing the list below
        // leaves the returned list whole.
        tuples.addAll(events)

        helpCheckinData.reset()
        feedbackCheckinData.reset()
        presetsCheckinData.reset()
        gaaFeatureCheckinData.reset()
        orientationTracker.reset()
        events.clear()
        // Without this, a later session in which no stop is reported would carry over the previous
        // stop cause.
        stoppedVia = -1
        return tuples
    }
}
