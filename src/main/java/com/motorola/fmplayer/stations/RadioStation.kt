/*
 * A Parcelable radio station that carries its frequency, last-tune time, favorite flag and
 * optional names, and picks one display name from them. Only the constructor fields travel through
 * a Parcel, and both directions use the same field order. The companion CREATOR rebuilds an
 * instance through the secondary constructor.
 */
package com.motorola.fmplayer.stations

import android.os.Parcel
import android.os.Parcelable

data class RadioStation (
    var id: Long? = null,
    var frequency: Int,
    var lastTuneTimestamp: Long,
    var isFavorite: Boolean = false,
    var nickname: String? = null,
    var stationName: String? = null
) : Parcelable {
    /**
     * Because ps and rt are declared in the body, data-class equals, hashCode, copy and toString
     * ignore them, and writeToParcel does not write them.
     */
    var ps: String? = null
    var rt: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together; the favorite flag comes back true only for the int 1.
     */
    constructor(source: Parcel) : this(
        source.readValue(Long::class.java.classLoader) as Long?,
        source.readInt(),
        source.readLong(),
        1 == source.readInt(),
        source.readString(),
        source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // writeValue is used so a null id survives the round trip, which writeLong could not
        // express.
        writeValue(id)
        writeInt(frequency)
        writeLong(lastTuneTimestamp)
        writeInt((if (isFavorite) 1 else 0))
        writeString(nickname)
        writeString(stationName)
    }

    override fun describeContents() = 0

    // Preferable name order:
    // nickname -> stationName -> ps -> rt
    val preferableName: String?
        get() {
            // Blank values count as absent, so a nickname of "  " falls through to stationName.
            return when {
                nickname.isNullOrBlank().not() -> nickname
                stationName.isNullOrBlank().not() -> stationName
                ps.isNullOrBlank().not() -> ps
                rt.isNullOrBlank().not() -> rt
                else -> null
            }
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RadioStation> = object : Parcelable.Creator<RadioStation> {
            override fun createFromParcel(source: Parcel): RadioStation = RadioStation(source)
            override fun newArray(size: Int): Array<RadioStation?> = arrayOfNulls(size)
        }
    }
}
