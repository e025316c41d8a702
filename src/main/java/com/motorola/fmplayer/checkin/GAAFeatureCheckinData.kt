/*
 * Counts discovery prompt clicks, voice command button clicks, each kind of voice command and each
 * kind of tune or play-favorite error, all as plain Int fields. Callers bump a counter through its
 * one-line method. getTuples turns the nonzero counters into checkin key-value pairs, and reset
 * zeroes all of them. No method reads and clears together, so a report is taken by calling
 * getTuples and then reset.
 */
package com.motorola.fmplayer.checkin

import java.util.Vector

class GAAFeatureCheckinData {
    companion object {
        private const val KEY_LEARN_MORE_CLICK_COUNT = "dlmc"
        private const val KEY_NOT_NOW_CLICK_COUNT = "dnnc"
        private const val KEY_VOICE_COMMANDS_BUTTON_CLICK_COUNT = "vcbc"
        private const val KEY_VOICE_COMMAND_DURING_DISCOVERY_COUNT = "vcdd"
        private const val KEY_VOICE_COMMAND_OPEN = "vco"
        private const val KEY_VOICE_COMMAND_CLOSE = "vcc"
        private const val KEY_VOICE_COMMAND_TUNE_BY_FREQUENCY = "vctf"
        private const val KEY_VOICE_COMMAND_TUNE_BY_NAME = "vctn"
        private const val KEY_VOICE_COMMAND_SCAN = "vcs"
        private const val KEY_VOICE_COMMAND_PLAY_FAVORITE = "vcpf"
        private const val KEY_ERROR_TUNE_FREQUENCY_FORMAT = "etff"
        private const val KEY_ERROR_TUNE_NO_FREQUENCY_MATCH = "etnfm"
        private const val KEY_ERROR_TUNE_OUT_OF_BOUNDS = "etoob"
        private const val KEY_ERROR_TUNE_NO_FAVORITES = "etnf"
        private const val KEY_ERROR_TUNE_EMPTY_NAME = "eten"
        private const val KEY_ERROR_PLAY_FAVORITE_NO_FAVORITE = "epfnf"
    }

    /**
     * Discovery prompt and button click counts. getTuples reports the first two only as presence
     * flags, not as counts.
     */
    private var discoveryLearnMoreClickCount = 0
    private var discoveryNotNowClickCount = 0
    private var voiceCommandsClickCount = 0

    /**
     * One counter for each voice command kind, plus commands given while discovery is shown.
     */
    private var voiceCommandDuringDiscoveryCounter = 0
    private var openVoiceCommandCounter = 0
    private var closeVoiceCommandCounter = 0
    private var tuneByFrequencyVoiceCommandCounter = 0
    private var tuneByStationNameVoiceCommandCounter = 0
    private var scanVoiceCommandCounter = 0
    private var playFavoriteVoiceCommandCounter = 0

    /**
     * Error counters for failed tune and play-favorite requests. Each maps to a key beginning with
     * "e" in getTuples.
     */
    private var frequencyFormatCounter = 0
    private var noFrequencyForStationNameCounter = 0
    private var frequencyOutOfBoundsCounter = 0
    private var noFavoritesForTuneActionCounter = 0
    private var emptyStationNameCounter = 0
    private var noFavoriteStationCounter = 0

    /**
     * Each of these expression-bodied methods returns the value before the increment. For example,
     * the first call returns 0 and leaves the count at 1.
     */
    fun discoveryLearnMoreClick() = discoveryLearnMoreClickCount++

    fun discoveryNotNowClick() = discoveryNotNowClickCount++

    fun voiceCommandsClick() = voiceCommandsClickCount++

    fun voiceCommandDuringDiscovery() = voiceCommandDuringDiscoveryCounter++

    fun openVoiceCommand() = openVoiceCommandCounter++

    fun closeVoiceCommand() = closeVoiceCommandCounter++

    fun tuneByFrequencyVoiceCommand() = tuneByFrequencyVoiceCommandCounter++

    fun tuneByStationNameVoiceCommand() = tuneByStationNameVoiceCommandCounter++

    fun scanVoiceCommand() = scanVoiceCommandCounter++

    fun playFavoriteVoiceCommand() = playFavoriteVoiceCommandCounter++

    fun frequencyFormatError() = frequencyFormatCounter++

    fun noFrequencyForStationName() = noFrequencyForStationNameCounter++

    fun frequencyOutOfBoundsError() = frequencyOutOfBoundsCounter++

    fun noFavoritesForTuneActionError() = noFavoritesForTuneActionCounter++

    fun emptyStationNameError() = emptyStationNameCounter++

    fun noFavoriteStationError() = noFavoriteStationCounter++

    fun reset() {
        // Zeroes all sixteen counters, so getTuples returns an empty collection until new events
        // arrive.
        discoveryLearnMoreClickCount = 0
        discoveryNotNowClickCount = 0
        voiceCommandsClickCount = 0

        voiceCommandDuringDiscoveryCounter = 0
        openVoiceCommandCounter = 0
        closeVoiceCommandCounter = 0
        tuneByFrequencyVoiceCommandCounter = 0
        tuneByStationNameVoiceCommandCounter = 0
        scanVoiceCommandCounter = 0
        playFavoriteVoiceCommandCounter = 0

        frequencyFormatCounter = 0
        noFrequencyForStationNameCounter = 0
        frequencyOutOfBoundsCounter = 0
        noFavoritesForTuneActionCounter = 0
        emptyStationNameCounter = 0
        noFavoriteStationCounter = 0
    }

    fun getTuples(): Collection<KeyValuePair> {
        val tuples = Vector<KeyValuePair>()

        // Learn-more and not-now are sent as "1" however many clicks occurred. For example, three
        // learn-more clicks still give dlmc=1.
        if (discoveryLearnMoreClickCount > 0) tuples.add(KeyValuePair(KEY_LEARN_MORE_CLICK_COUNT, "1"))
        if (discoveryNotNowClickCount > 0) tuples.add(KeyValuePair(KEY_NOT_NOW_CLICK_COUNT, "1"))
        // The remaining counters send their actual count, for example three button clicks give
        // vcbc=3.
        if (voiceCommandsClickCount > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMANDS_BUTTON_CLICK_COUNT, voiceCommandsClickCount.toString()))

        // Tuples are appended in this fixed order, and any counter at zero is left out.
        if (voiceCommandDuringDiscoveryCounter > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMAND_DURING_DISCOVERY_COUNT, voiceCommandDuringDiscoveryCounter.toString()))
        if (openVoiceCommandCounter > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMAND_OPEN, openVoiceCommandCounter.toString()))
        if (closeVoiceCommandCounter > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMAND_CLOSE, closeVoiceCommandCounter.toString()))
        if (tuneByFrequencyVoiceCommandCounter > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMAND_TUNE_BY_FREQUENCY, tuneByFrequencyVoiceCommandCounter.toString()))
        if (tuneByStationNameVoiceCommandCounter > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMAND_TUNE_BY_NAME, tuneByStationNameVoiceCommandCounter.toString()))
        if (scanVoiceCommandCounter > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMAND_SCAN, scanVoiceCommandCounter.toString()))
        if (playFavoriteVoiceCommandCounter > 0) tuples.add(KeyValuePair(KEY_VOICE_COMMAND_PLAY_FAVORITE, playFavoriteVoiceCommandCounter.toString()))

        if (frequencyFormatCounter > 0) tuples.add(KeyValuePair(KEY_ERROR_TUNE_FREQUENCY_FORMAT, frequencyFormatCounter.toString()))
        if (noFrequencyForStationNameCounter > 0) tuples.add(KeyValuePair(KEY_ERROR_TUNE_NO_FREQUENCY_MATCH, noFrequencyForStationNameCounter.toString()))
        if (frequencyOutOfBoundsCounter > 0) tuples.add(KeyValuePair(KEY_ERROR_TUNE_OUT_OF_BOUNDS, frequencyOutOfBoundsCounter.toString()))
        if (noFavoritesForTuneActionCounter > 0) tuples.add(KeyValuePair(KEY_ERROR_TUNE_NO_FAVORITES, noFavoritesForTuneActionCounter.toString()))
        if (emptyStationNameCounter > 0) tuples.add(KeyValuePair(KEY_ERROR_TUNE_EMPTY_NAME, emptyStationNameCounter.toString()))
        if (noFavoriteStationCounter > 0) tuples.add(KeyValuePair(KEY_ERROR_PLAY_FAVORITE_NO_FAVORITE, noFavoriteStationCounter.toString()))

        // A new collection is built on each call, and the counters are left unchanged.
        return tuples
    }
}
