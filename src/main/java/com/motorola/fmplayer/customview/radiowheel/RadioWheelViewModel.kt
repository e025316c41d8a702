/*
 * Maps the wheel's horizontal scroll position to FM frequencies and keeps the stations placed on
 * it. The width is cut into 12 mark slots, with one mark per 100 kHz above the minimum frequency,
 * and marks past the last one wrap around. It tracks the current mark and frequency from scrolls
 * or direct sets, picks fling end points that snap toward nearby stations, and gives the shortest
 * wrapped distance to a target frequency. onWidthChanged must run before positions mean anything,
 * since mark spacing starts at -1.
 */
package com.motorola.fmplayer.customview.radiowheel

import android.util.Log
import com.motorola.fmplayer.stations.RadioStation
import com.motorola.fmplayer.utils.Logger

class RadioWheelViewModel {
    var middleMarkOffset: Int = 0
        private set

    val currentX: Int
        get() = currentMark * distanceBetweenMarks

    var currentMark: Int = 0
        private set

    var maxScroll: Int = 0
        private set

    var offset: Int = 0
        private set

    private val stations: LinkedHashMap<Int, RadioStationDecorated> = LinkedHashMap()
    /**
     * Mark of the default maximum: (108000 - 87500) / 100 = 205.
     */
    private var highestMark = 205
    private var minFrequency = 87500
    private var maxFrequency = 108000

    var currentFrequency: Int = INVALID_FREQUENCY
        private set

    var distanceBetweenMarks = -1
        private set

    companion object {
        private val TAG = Logger.getTag()
        private const val MARKS_PER_PAGE = 12
        private const val MARKS_PER_MHZ = 10

        private const val KHZ_PER_MHZ = 1000
        private const val KHZ_PER_MARK = KHZ_PER_MHZ / MARKS_PER_MHZ
        private const val INVALID_MARK = -1
        const val INVALID_FREQUENCY = -1
    }

    fun onWidthChanged(width: Int) {
        // E.g. width 1000 gives spacing 83, maxScroll 206 * 83 = 17098, offset 4 / 2 = 2 (12 slots
        // is even, so no half slot) and middleMarkOffset 6.
        distanceBetweenMarks = width / MARKS_PER_PAGE
        maxScroll = (highestMark + 1) * distanceBetweenMarks
        // maxScroll is already set at this point, so a width under 12 leaves a zero scroll range;
        // the steps below would divide by zero.
        if (distanceBetweenMarks <= 0) return
        offset = (width % distanceBetweenMarks) / 2
        offset += if ((width / distanceBetweenMarks) % 2 != 0) distanceBetweenMarks / 2 else 0
        middleMarkOffset = width / distanceBetweenMarks / 2
    }

    fun setFreqLimits(minValue: Int, maxValue: Int) {
        minFrequency = minValue
        maxFrequency = maxValue

        highestMark = getMarkFromFrequency(maxFrequency)
        maxScroll = (highestMark + 1) * distanceBetweenMarks
        if (distanceBetweenMarks <= 0) return

        if(currentFrequency < minValue) {
            currentFrequency = minValue
        }

        // recalculate current mark if we've already been properly calculated
        currentMark = getMarkFromFrequency(currentFrequency)
    }

    private fun getXFromFrequency(frequency: Int): Int {
        if (minFrequency <= frequency && maxFrequency >= frequency)
            return getMarkFromFrequency(frequency) * distanceBetweenMarks

        return 0
    }

    private fun getMarkFromFrequency(frequency: Int): Int {
        if (minFrequency <= frequency && maxFrequency >= frequency) {
            // Frequencies between marks round down, e.g. 98050 with minimum 87500 gives mark 105.
            return (frequency - minFrequency) / KHZ_PER_MARK
        }
        return INVALID_MARK
    }

    fun getFrequencyFromMark(mark: Int): Int {
        val fixedMark = fixMark(mark)
        return minFrequency + fixedMark * KHZ_PER_MARK
    }

    private fun fixMark(mark: Int): Int {
        return when {
            // With highestMark 205, mark -1 wraps to 205 and mark 206 wraps to 0.
            mark < 0 -> mark % highestMark + highestMark + 1
            mark > highestMark -> mark % highestMark - 1
            else -> mark
        }
    }

    private fun getMarkFromX(x: Int): Int {
        if (distanceBetweenMarks > 0) {
            return x / distanceBetweenMarks
        }
        return INVALID_MARK
    }

    fun getMagneticFreq(frequency: Int, stepRange: Int): Int {
        if (stepRange < 1 || stations[frequency] != null) return frequency

        var stationFrequency = 0
        // Searches outward one mark at a time, up to stepRange marks each way; at equal distance a
        // lower station beats a higher one unless the higher one is a favorite. E.g. with stations
        // at 98100 and 97900, 98000 yields 97900.
        for (kHzDelta in 1..stepRange) {
            if (stations[frequency + kHzDelta * KHZ_PER_MARK] != null) {
                stationFrequency = frequency + kHzDelta * KHZ_PER_MARK
                if(stations[frequency + kHzDelta * KHZ_PER_MARK]!!.station.isFavorite) {
                    break
                }
            }
            val lower = frequency - kHzDelta * KHZ_PER_MARK
            if (stations[lower] != null) {
                stationFrequency = lower
            }
            if (stationFrequency != 0) {
                break
            }
        }
        return if (stationFrequency != 0) stationFrequency else frequency
    }

    fun clear() {
        // Iterates over a copy so removing from the map does not disturb the iteration; favorites
        // are kept.
        for (station in ArrayList(stations.values)) {
            if (!station.station.isFavorite) {
                stations.remove(station.frequency)
            }
        }
    }

    fun remove(station: RadioStation) {
        stations.remove(station.frequency)
    }

    fun add(station: RadioStation) {
        val stationDecorated = RadioStationDecorated(station)
        stations[stationDecorated.frequency] = stationDecorated
        if (stationDecorated.frequency == currentFrequency) {
            stationDecorated.animationFrame = 6
        }
    }

    fun getStation(frequency: Int): RadioStationDecorated? {
        return stations[frequency]
    }

    fun onScroll(scrollX: Int) {
        currentMark = getMarkFromX(scrollX)
        // E.g. spacing 83 and scrollX 1000 give mark 12 and frequency 87500 + 1200 = 88700.
        currentFrequency = getFrequencyFromMark(currentMark)
    }

    fun setFrequency(frequency: Int) {
        if (frequency >= minFrequency && frequency <= maxFrequency) {
            currentFrequency = frequency
            currentMark = getMarkFromFrequency(frequency)
        } else if (Logger.DEBUG) {
            Log.w(TAG, "Invalid frequency $frequency being set. Current limits are [$minFrequency-$maxFrequency]")
        }
    }

    /**
     * Calculate final snap position
     * @return the adjusted final scroll position
     */
    fun calculateTargetScroll(finalX: Int, currentScrollX: Int, width: Int) : Int {
        var fixedFinalX = finalX
        if(distanceBetweenMarks > 0) {
            // Makes the landing scroll, currentScrollX - fixedFinalX, a whole number of marks,
            // then moves it to any station within 4 marks. E.g. spacing 83, scroll 1000, finalX
            // -420: 1420 % 83 = 9 gives -411 and landing 1411 (mark 17, 89200); a station at 89400
            // subtracts 2 * 83, so the landing is 1577.
            val diff = currentScrollX - fixedFinalX
            val diffFixed = diff % distanceBetweenMarks
            fixedFinalX += diffFixed
            val freqHere = getFrequencyFromMark(getMarkFromX(currentScrollX - fixedFinalX) - middleMarkOffset + (width / distanceBetweenMarks) / 2)
            val nearMagneticFreq = getMagneticFreq(freqHere, 4)
            fixedFinalX -= ((nearMagneticFreq - freqHere) / KHZ_PER_MARK) * distanceBetweenMarks
        }
        return fixedFinalX
    }

    /**
     * Calculate distance from current position to [targetFrequency]
     * @return Distance to target freq
     */
    fun getNearestDistanceTo(targetFrequency: Int) : Int{
        // Out-of-range targets return 0, meaning no movement.
        if (targetFrequency < minFrequency || targetFrequency > maxFrequency) {
            return 0
        }

        val targetX = getXFromFrequency(targetFrequency)
        var distance = targetX - currentX
        val maxScroll = maxScroll

        // Takes the shorter way round the wrap, e.g. with maxScroll 17098, current 0 and a target
        // at 16600, the result is -498.
        if (distance > maxScroll / 2) {
            distance -= maxScroll
        } else if (distance < -maxScroll / 2) {
            distance += maxScroll
        }

        return distance
    }

    fun calculateError(scrollX: Int): Int {
        val remainder = scrollX % distanceBetweenMarks
        // Returns the correction to the nearest mark: spacing 83 with remainder 54 gives +29,
        // remainder 4 gives -4, and zero or negative remainders give 0.
        return if (remainder > 0 ) {
            if (remainder > distanceBetweenMarks / 2)
                distanceBetweenMarks - remainder
            else
                -remainder
        }
        else 0
    }

    /**
     * Simple wrapper class holding a [RadioStation] plus it's current Animation Frame marker
     */
    class RadioStationDecorated(val station: RadioStation) {
        val frequency: Int = station.frequency
        var animationFrame: Int = 0
    }
}
