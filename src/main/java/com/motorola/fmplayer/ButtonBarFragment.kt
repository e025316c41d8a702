/*
 * Bar fragment with the record button and the audio-output selector. The host context supplies
 * FMDelegate and RecordingDelegate in onAttach, record clicks go to RecordingDelegate, and the
 * host calls back into recordingStarted, recordingFinished and setRecordingTime to update the
 * button. Between onStart and onStop a local broadcast receiver tracks audio state changes, which
 * refresh the device icon, show a "now playing on" banner when the routed device changes, and
 * close the Bluetooth dialog and routing menu. Most UI methods use view!!, so they must only be
 * called while the fragment's view exists.
 */
package com.motorola.fmplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.fmplayer.audiorouting.AndroidAudioStateEmitter
import com.motorola.fmplayer.audiorouting.AudioDeviceController
import com.motorola.fmplayer.audiorouting.AudioDeviceType
import com.motorola.fmplayer.audiorouting.AudioRoutingFragment
import com.motorola.fmplayer.audiorouting.AudioState
import com.motorola.fmplayer.customview.RecordButton
import com.motorola.fmplayer.fragment.FMDelegate
import com.motorola.fmplayer.model.FMDevice
import com.motorola.fmplayer.recording.FMRecordingUtils
import com.motorola.fmplayer.utils.Logger
import org.koin.android.ext.android.inject

class ButtonBarFragment : Fragment() {
    /**
     * Null when the host does not implement FMDelegate; every isRecording check compares with
     * true, so a null delegate reads as not recording.
     */
    internal var fmDelegate: FMDelegate? = null
    /**
     * When null, taps on the record button do nothing.
     */
    private var recordingDelegate: RecordingDelegate? = null
    /**
     * Last state received by broadcast, used only to detect a change of routed device; onStart
     * does not set it, so it stays null until the first broadcast.
     */
    private var currentAudioState: AudioState? = null
    private val audioDeviceController: AudioDeviceController by inject()
    internal val fmRecordingUtils: FMRecordingUtils by inject()

    interface RecordingDelegate {
        fun toggleRecording()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        fmDelegate = context as? FMDelegate
        recordingDelegate = context as? RecordingDelegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.button_bar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A long press shows the recording-time toast only while recording, and returns true to
        // consume the long click.
        requireView().findViewById<RecordButton>(R.id.nw_record_button)?.also { button ->
            button.setOnClickListener {
                recordingDelegate?.toggleRecording()
            }
            button.setOnLongClickListener {
                if (fmDelegate?.isRecording == true) {
                    fmRecordingUtils.showRecordingTimeToastIfNeeded(button.context, true)
                }
                true
            }
        }
        // Opens the routing menu without the no-antenna info and points the arrow up.
        requireView().findViewById<LinearLayout>(R.id.device_options)
                .setOnClickListener {
                    showAudioRoutingMenu(false)
                    toggleAudioRoutingOptionsArrow(true)
                }
    }

    override fun onStart() {
        super.onStart()
        // Passing true refreshes the device icon on start without replaying the "now playing on"
        // banner.
        updateUIToCurrentState(audioDeviceController.getAudioState(), true)
        registerAudioStateReceiver()
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in onStart, so no audio-state broadcasts are handled while
        // stopped.
        unregisterAudioStateReceiver()
    }

    override fun onDestroy() {
        // The view is already gone when the fragment is destroyed after its view
        view?.findViewById<RecordButton>(R.id.nw_record_button)?.removeHandlerCallbacks()
        super.onDestroy()
    }

    /**
     * Lets an open routing menu handle back first; returns false when no menu is shown, leaving
     * back handling to the caller.
     */
    fun onBackPressed(): Boolean = (fragmentManager?.findFragmentByTag(TAG_DEVICES_MENU) as? AudioRoutingFragment)?.onBackPressed() ?: false

    private fun registerAudioStateReceiver() {
        activity?.let {
            // The receiver is registered only if an activity is attached; the matching unregister
            // makes the same check.
            LocalBroadcastManager.getInstance(it).registerReceiver(audioStateChangeReceiver, IntentFilter(AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED))
        }
    }

    private fun unregisterAudioStateReceiver() {
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(audioStateChangeReceiver) }
    }

    private val audioStateChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AndroidAudioStateEmitter.ACTION_AUDIO_STATE_CHANGED == intent.action) {
                (intent.getSerializableExtra(AndroidAudioStateEmitter.EXTRA_AUDIO_STATE) as? AudioState)?.let {
                    // Suppresses the banner when the routed device is unchanged: a move from
                    // device A to A only refreshes the icon, while A to B also shows the banner.
                    val suppressNowPlayingOn = when {
                        currentAudioState?.routedDevice == it.routedDevice -> true
                        else -> false
                    }
                    currentAudioState = it
                    updateUIToCurrentState(it, suppressNowPlayingOn)
                    // Any valid state broadcast also closes the Bluetooth settings dialog and the
                    // routing menu.
                    dismissBluetoothDialogIfNeeded()
                    dismissAudioRoutingMenu()
                }
            }
        }
    }

    fun updateRecordButtonState() {
        if (Logger.DEBUG) Log.d(TAG, "updateRecordButtonState() called")
        if (fmDelegate?.isRecording == true) {
            fmDelegate?.let {
                // Elapsed milliseconds since the start time; a start time of zero or less gives
                // null, leaving the button untouched. Example: a start 10500 ms ago gives 10500 /
                // 1000 = 10 seconds.
                val recordingTime = it.recordingStartTime.takeIf { time -> time > 0 }?.let { startTime -> ((System.currentTimeMillis() - startTime)) }
                recordingTime?.let { time ->
                    view!!.findViewById<RecordButton>(R.id.nw_record_button)?.setRecording((time / 1000).toInt(), true)
                }
            }
        } else {
            // Not recording, or no delegate: the button is reset to zero and the off state.
            view!!.findViewById<RecordButton>(R.id.nw_record_button)?.setRecording(0, false)
        }
    }

    /**
     * On success the button is toggled; recordingFinished makes the same toggle, so the two are
     * used as a pair around one recording. On failure the button is disabled instead.
     */
    fun recordingStarted(success: Boolean) {
        if (success) {
            view!!.findViewById<RecordButton>(R.id.nw_record_button)?.toggleRecording()
        } else {
            view!!.findViewById<RecordButton>(R.id.nw_record_button)?.isEnabled = false
        }
    }

    fun recordingFinished() {
        view!!.findViewById<RecordButton>(R.id.nw_record_button)?.toggleRecording()
    }

    /**
     * Unlike the neighbouring methods this uses view?., so it does nothing instead of throwing
     * when the view is gone.
     */
    fun setRecordingTime(time: Int, recording: Boolean) {
        view?.findViewById<RecordButton>(R.id.nw_record_button)?.setRecording(time, recording)
    }

    fun disableRecording() {
        view!!.findViewById<RecordButton>(R.id.nw_record_button)?.isEnabled = false
    }

    /**
     * Reuses a menu already added under the devices-menu tag and only updates it; otherwise a new
     * one is shown, allowing state loss. Does nothing without a fragment manager.
     */
    fun showAudioRoutingMenu(showNoAntennaInfo: Boolean) {
        if (Logger.DEBUG) Log.d(TAG, "showAudioRoutingMenu() called with showNoAntennaInfo = [$showNoAntennaInfo]")
        fragmentManager?.also { fm ->
            (fm.findFragmentByTag(TAG_DEVICES_MENU) as? AudioRoutingFragment)?.apply {
                updateState(showNoAntennaInfo)
            } ?: run {
                AudioRoutingFragment.newInstance(showNoAntennaInfo).apply {
                    showAllowingStateLoss(fm, TAG_DEVICES_MENU)
                }
            }
        }
    }

    fun dismissAudioRoutingMenu() {
        if (Logger.DEBUG) Log.d(TAG, "dismissAudioRoutingMenu() called")
        fragmentManager?.also { fm ->
            (fm.findFragmentByTag(TAG_DEVICES_MENU) as? AudioRoutingFragment)?.apply {
                dismiss(fm)
            }
        }
    }

    /**
     * The icon is left as it was when the routed device is None or the controller reports no
     * current device.
     */
    private fun updateUIToCurrentState(audioState: AudioState, suppressNowPlayingOn: Boolean) {
        if (Logger.DEBUG) Log.d(TAG, "updateUIToCurrentState() called with audioState = [$audioState], suppressNowPlayingOn = [$suppressNowPlayingOn]")
        if (audioState.routedDevice != AudioDeviceType.None) {
            audioDeviceController.getCurrentDevice()?.let { currentDevice ->
                val deviceButton = view!!.findViewById<ImageView>(R.id.nw_device_button)
                deviceButton?.setImageResource(currentDevice.image)
                if (!suppressNowPlayingOn) {
                    showNowPlayingOn(currentDevice)
                }
            }
        }
    }

    /**
     * True shows the up arrow for an open menu and false the down arrow.
     */
    fun toggleAudioRoutingOptionsArrow(isOptionOpened: Boolean) {
        context?.resources?.let { resources ->
            val d: Drawable? = when {
                isOptionOpened -> resources.getDrawable(
                        R.drawable.ic_arrow_drop_up_24dp,
                        context?.theme
                )
                else -> resources.getDrawable(R.drawable.ic_arrow_drop_down_24dp, context?.theme)
            }
            d?.let {
                view!!.findViewById<ImageView>(R.id.arrow_button)?.apply {
                    setImageDrawable(d)
                }
            }
        }
    }

    /**
     * Fills in the banner image and text, then makes it visible and runs the fade animation, which
     * hides the layout again when it ends.
     */
    private fun showNowPlayingOn(device: FMDevice) {
        if (Logger.DEBUG) Log.d(TAG, "showNowPlayingOn() called with device = [$device]")
        view!!.findViewById<ImageView>(R.id.nw_now_playing_layout_image)?.apply {
            setImageResource(device.image)
        }
        val deviceName = getString(R.string.now_playing_on, device.placeholderDisplayName)
        view!!.findViewById<TextView>(R.id.nw_now_playing_layout_text)?.apply {
            text = deviceName
        }
        val fadeOut: Animation = AnimationUtils.loadAnimation(context, R.anim.now_playing_on_anim).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                // The layout is set to GONE at the end so the banner does not remain after fading.
                override fun onAnimationEnd(animation: Animation) {
                    view!!.findViewById<LinearLayout>(R.id.nw_now_playing_layout)?.apply {
                        visibility = View.GONE
                    }
                }
            })
        }
        view!!.findViewById<LinearLayout>(R.id.nw_now_playing_layout)?.apply {
            startAnimation(fadeOut)
            visibility = View.VISIBLE
        }
    }

    /**
     * Finds the dialog only by its tag; dismissAllowingStateLoss permits the dismissal even after
     * the fragment manager has saved its state.
     */
    private fun dismissBluetoothDialogIfNeeded() {
        if (Logger.DEBUG) Log.d(TAG, "dismissBluetoothDialogIfNeeded() called")
        fragmentManager?.let { fm ->
            (fm.findFragmentByTag(TAG_FRAGMENT_BT_SETTINGS_DIALOG) as? DialogFragment)?.apply {
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Idle enables the record button and device options and hides the overlay; not idle disables
     * both and shows the overlay over the bar.
     */
    fun blockBarIfNeeded(idle: Boolean) {
        if (idle)
            with(view!!) {
                findViewById<RecordButton>(R.id.nw_record_button)?.isEnabled = true
                findViewById<LinearLayout>(R.id.device_options)?.isEnabled = true
                findViewById<LinearLayout>(R.id.button_bar_overlay)?.visibility = View.GONE
            }
        else
            with(view!!) {
                findViewById<RecordButton>(R.id.nw_record_button)?.isEnabled = false
                findViewById<LinearLayout>(R.id.device_options)?.isEnabled = false
                findViewById<LinearLayout>(R.id.button_bar_overlay)?.visibility = View.VISIBLE
            }
    }

    companion object {
        private val TAG = Logger.getTag()
        private const val TAG_DEVICES_MENU = "devices_menu"
        /**
         * Visible outside this class; the Bluetooth dialog is dismissed here only when it was
         * added under this tag.
         */
        const val TAG_FRAGMENT_BT_SETTINGS_DIALOG = "bluetooth_settings_dialog"
    }
}
