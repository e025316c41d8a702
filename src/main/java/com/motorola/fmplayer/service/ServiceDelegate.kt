/*
 * Implements IServiceDelegate by forwarding audio-routing and recording-preparation requests to an
 * IFMRadioService. The service is held only through a weak reference, so each method first fetches
 * it and does nothing if it is null or has been collected. A RemoteException from the remote call
 * is caught and logged, never rethrown, so callers get no signal that a request failed.
 */
package com.motorola.fmplayer.service

import android.os.RemoteException
import android.util.Log

import com.motorola.android.fmradio.IFMRadioService
import com.motorola.fmplayer.service.audiosink.IServiceDelegate
import com.motorola.fmplayer.utils.Logger

import java.lang.ref.WeakReference

internal class ServiceDelegate(service: IFMRadioService?) : IServiceDelegate {

  /**
   * Weak so this delegate does not keep the service alive; get() may return null at any call.
   */
  private val service: WeakReference<IFMRadioService?> = WeakReference(service)

  override fun setForceUse(targetAudioDevice: Int) {
    if (Logger.DEBUG) Log.d(TAG, "setForceUse() targetAudioDevice = [$targetAudioDevice]")
    val service = this.service.get()
    if (service != null) {
      try {
        service.setFMRouting(targetAudioDevice)
      } catch (e: RemoteException) {
        if (Logger.DEBUG) Log.w(TAG, "Error when forcing audio route: ${e.message}")
      }
    } else {
      if (Logger.DEBUG) Log.w(TAG, "Error when forcing audio route, service reference is null")
    }
  }

  override fun recordingAudioOnPrepare() {
    if (Logger.DEBUG) Log.d(TAG, "recordingAudioOnPrepare()")
    val service = this.service.get()
    if (service != null) {
      try {
        service.recordingAudioOnPrepare()
      } catch (e: RemoteException) {
        // Unlike the failure in setForceUse, this error is logged even when Logger.DEBUG is off.
        Log.e(TAG, "failed to prepare for audio recording: ${e.message}")
      }
    }
  }

  override fun recordingAudioOffPrepare() {
    if (Logger.DEBUG) Log.d(TAG, "recordingAudioOffPrepare()")
    val service = this.service.get()
    if (service != null) {
      try {
        service.recordingAudioOffPrepare()
      } catch (e: RemoteException) {
        Log.e(TAG, "failed to disable audio recording: ${e.message}")
      }
    }
  }

  companion object { private val TAG = IServiceDelegate::class.java.simpleName }
}
