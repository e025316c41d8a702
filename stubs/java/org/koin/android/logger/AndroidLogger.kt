// Stand-in for Koin 1.0's AndroidLogger (org.koin 1.0 is not served).
package org.koin.android.logger

import android.util.Log
import org.koin.log.Logger

class AndroidLogger : Logger {
    override fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    override fun info(msg: String) {
        Log.i(TAG, msg)
    }

    override fun err(msg: String) {
        Log.e(TAG, msg)
    }

    private companion object {
        const val TAG = "[Koin]"
    }
}
