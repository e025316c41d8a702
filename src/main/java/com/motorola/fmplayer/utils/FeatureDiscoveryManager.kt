/*
 * Starts the what's-new activity for seek mode, but only when FMUtils reports that its flag for
 * showing it is set.
 */
package com.motorola.fmplayer.utils

import android.content.Context
import android.content.Intent
import com.motorola.fmplayer.FMNotifWhatsNewActivity

object FeatureDiscoveryManager {

  fun triggerSeekModeDiscovery(context: Context) {
    if (FMUtils.getShowSeekModeWhatsNew(context)) {
      context.startActivity(Intent(context, FMNotifWhatsNewActivity::class.java))
    }
  }

}
