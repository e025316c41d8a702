package com.motorola.fmplayer.stations.rds

import androidx.lifecycle.MutableLiveData

/**
 * Provides RDS related information through a LiveData stream.
 */
object RDSProvider {
    val rdsStream = MutableLiveData<RDS>()
    private var latest = RDS()

    /**
     * Sends an empty RDS frame.
     */
    @Synchronized
    fun clear() {
        // postValue sets the value on the main thread, so these methods can be called from any
        // thread. Updates build on the frame last sent, which the stream holds only once that
        // post has run.
        latest = RDS()
        rdsStream.postValue(latest)
    }

    /**
     * Sends an update to the RDS PS section when a new frame with such characteristics is received.
     */
    @Synchronized
    fun updateRSDPS(rdsPS: String) {
        // Keeps the current RT and replaces only PS, starting from an empty frame when nothing has
        // been set yet.
        latest = latest.copy(ps = rdsPS)
        rdsStream.postValue(latest)
    }

    /**
     * Sends an update to the RDS RT section when a new frame with such characteristics is received.
     */
    @Synchronized
    fun updateRDSRT(rdsRT: String) {
        latest = latest.copy(rt = rdsRT)
        rdsStream.postValue(latest)
    }


}
