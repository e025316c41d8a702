// Stand-in for an attached mod accessory (com.motorola.mod; a phone host library), as the mod manager reports it.
package com.motorola.mod

import android.os.Parcel
import android.os.Parcelable

/**
 * Keeps only vendor, product and protocols; the library's ModDevice also reports more, such as
 * firmware version.
 */
class ModDevice(
        val vendorId: Int,
        val productId: Int,
        private val protocols: List<ModProtocol.Protocol>
) : Parcelable {

    fun hasDeclaredProtocol(protocol: ModProtocol.Protocol) = protocol in protocols

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(vendorId)
        dest.writeInt(productId)
        dest.writeStringList(protocols.map { it.name })
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ModDevice> {
            override fun createFromParcel(source: Parcel) = ModDevice(source.readInt(), source.readInt(),
                    source.createStringArrayList()!!.map { ModProtocol.Protocol.valueOf(it) })

            override fun newArray(size: Int) = arrayOfNulls<ModDevice>(size)
        }
    }
}
