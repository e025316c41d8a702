// Stand-in for the phone's analytics (check-in) service, which these machines lack: it logs each event it is given.
package host.analytics

import android.content.Context
import android.util.Log

object AnalyticsService {
    const val TAG = "AnalyticsService"

    fun logEvent(context: Context, name: String, values: List<Pair<String, String>>) {
        Log.i(TAG, "${context.packageName} $name " + values.joinToString(";") { "${it.first}=${it.second}" })
    }
}
