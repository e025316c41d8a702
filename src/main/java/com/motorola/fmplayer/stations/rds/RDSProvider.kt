package com.motorola.fmplayer.stations.rds

import androidx.lifecycle.MutableLiveData

/**
 * Provides RDS related information through a LiveData stream.
 */
object RDSProvider {
    val rdsStream = MutableLiveData<RDS>()

    /**
     * Sends an empty RDS frame.
     */
    fun clear() {
        // postValue sets the value on the main thread, so these methods can be called from any
        // thread.
        rdsStream.postValue(RDS())
    }

    /**
     * Sends an update to the RDS PS section when a new frame with such characteristics is received.
     */
    fun updateRSDPS(rdsPS: String) {
        // Keeps the current RT and replaces only PS, starting from an empty frame when nothing has
        // been set yet.
        val updatedRDS = (rdsStream.value ?: RDS()).copy(ps = rdsPS)
        rdsStream.postValue(updatedRDS)
    }

    /**
     * Sends an update to the RDS RT section when a new frame with such characteristics is received.
     */
    fun updateRDSRT(rdsRT: String) {
        val updatedRDS = (rdsStream.value ?: RDS()).copy(rt = rdsRT)
        rdsStream.postValue(updatedRDS)
    }


}
