/*
 * Holds the PS and RT text of an RDS frame and picks which one to show; it is parcelled as those
 * two strings, in that order.
 */
package com.motorola.fmplayer.stations.rds

import android.os.Parcel
import android.os.Parcelable

data class RDS(
    val ps: String = "",
    val rt: String = ""
) : Parcelable {
    /**
     * Reads the strings in the order writeToParcel writes them; a null string becomes empty.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readString() ?: ""
    )

    /**
     * Returns RT if it is readable, otherwise PS, otherwise an empty string.
     */
    fun getRDSInfo() =
        when {
            rt.isReadable() -> rt
            ps.isReadable() -> ps
            else -> ""
        }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(ps)
        writeString(rt)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RDS> = object : Parcelable.Creator<RDS> {
            override fun createFromParcel(source: Parcel): RDS = RDS(source)
            override fun newArray(size: Int): Array<RDS?> = arrayOfNulls(size)
        }
    }
}
