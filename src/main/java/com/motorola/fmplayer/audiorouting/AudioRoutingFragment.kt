/*
 * Shows the audio-routing menu as a fragment added into R.id.audio_routing_container, listing
 * devices from the injected AudioDeviceController through AudioRoutingAdapter. The
 * showNoAntennaInfo argument, read in onViewCreated, both adds a notice row at the top and keeps
 * the menu open: softDismiss, used for overlay taps, back presses and Bluetooth choices, closes it
 * only when that flag is false. Headset and Speaker choices route audio and always close the menu,
 * while a Bluetooth choice either routes audio or, for a stub device, opens the Bluetooth settings
 * dialog. showAllowingStateLoss and dismiss notify the host listener, if the host implements it,
 * of the opening and closing.
 */
package com.motorola.fmplayer.audiorouting

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.fmplayer.ButtonBarFragment
import com.motorola.fmplayer.R
import com.motorola.fmplayer.model.FMDevice
import com.motorola.fmplayer.utils.Logger
import org.koin.android.ext.android.inject

class AudioRoutingFragment : Fragment() {

    companion object {
        private val TAG = Logger.getTag()

        private const val KEY_ANTENNA_INFO = "showNoAntennaInfo"

        /**
         * The flag is stored in arguments so onViewCreated can read it, including after the
         * fragment is recreated.
         */
        @JvmStatic
        fun newInstance(showNoAntennaInfo: Boolean) = AudioRoutingFragment().apply {
            arguments = Bundle().apply {
                putBoolean(KEY_ANTENNA_INFO, showNoAntennaInfo)
            }
        }
    }

    interface AudioRoutingFragmentListener {
        fun onDialogOpened()
        fun onDialogDismissed()
    }

    private var showNoAntennaInfo: Boolean = false
    private var audioRoutingFragmentListener: AudioRoutingFragmentListener? = null
    private val audioDeviceController: AudioDeviceController by inject()
    /**
     * The adapter is built on first use with the context available at that time; its function asks
     * the controller for the routed device on each call.
     */
    private val deviceAdapter: AudioRoutingAdapter by lazy {
        AudioRoutingAdapter(context) {
            audioDeviceController.getAudioState().routedDevice
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements the interface is notified; otherwise the opened and
        // dismissed calls reach no one.
        if (context is AudioRoutingFragmentListener) {
            audioRoutingFragmentListener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.menu_device_options,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            showNoAntennaInfo = it.getBoolean(KEY_ANTENNA_INFO)
            // Without the notice, the button-bar overlay is hidden.
            if (!showNoAntennaInfo) {
                requireView().findViewById<ConstraintLayout>(R.id.button_bar_overlay).visibility =
                    View.INVISIBLE
            }
        }
        // When context is null, no adapter, click handler or layout manager is attached to the
        // list.
        context?.let { ctx ->
            deviceAdapter.setOnClickListener { onItemClicked(it) }

            // Uses the flag from arguments; with no arguments it stays false, so no notice row
            // appears.
            updateState(showNoAntennaInfo)

            requireView().findViewById<RecyclerView>(R.id.device_menu_options_list).apply {
                adapter = deviceAdapter
                addItemDecoration(AudioRoutingItemDecoration(ctx))
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            }
        }

        requireView().findViewById<View>(R.id.overlay_routing_options).setOnClickListener {
            softDismiss()
        }
    }

    /**
     * Rebuilds the adapter list from scratch: with the flag true and two available devices, the
     * list is [notice, device1, device2], and assigning it redraws every row.
     */
    fun updateState(showNoAntennaInfo: Boolean) {
        deviceAdapter.types = mutableListOf<DeviceMenuType>().apply {
            if (showNoAntennaInfo)
                add(NoAntennaTextType)
            audioDeviceController.getAvailableDevices().forEach {
                add(DeviceListType(it))
            }
        }
    }

    fun onBackPressed(): Boolean {
        softDismiss()
        // Returns true exactly when softDismiss removed the fragment, i.e. when the notice is not
        // shown.
        return !showNoAntennaInfo
    }

    fun showAllowingStateLoss(fragManager: FragmentManager, tag: String) {
        fragManager.beginTransaction()
            .add(R.id.audio_routing_container, this, tag)
            .commitNowAllowingStateLoss()
        audioRoutingFragmentListener?.onDialogOpened()
    }

    fun dismiss(fragManager: FragmentManager?) {
        fragManager?.beginTransaction()?.remove(this)?.commitNowAllowingStateLoss()
        // The listener is told of the dismissal even when fragManager is null and nothing was
        // removed.
        audioRoutingFragmentListener?.onDialogDismissed()
    }

    private fun softDismiss() {
        if (!showNoAntennaInfo) {
            dismiss(fragmentManager)
        }
    }

    private fun onItemClicked(device: FMDevice) {
        when (device.deviceType) {
            AudioDeviceType.Headset -> {
                audioDeviceController.routeAudioToHeadset()
                dismiss(fragmentManager)
            }
            AudioDeviceType.Speaker -> {
                audioDeviceController.routeAudioToSpeaker()
                dismiss(fragmentManager)
            }
            AudioDeviceType.Bluetooth -> {
                // A stub entry opens the Bluetooth settings dialog instead of routing audio; in
                // both branches the menu then closes only if the notice is not shown.
                if (device.isBluetoothStub) {
                    val bSettingsFragment: BluetoothSettingsDialogFragment =
                        BluetoothSettingsDialogFragment.newInstance()
                    fragmentManager?.let {
                        bSettingsFragment.showAllowingStateLoss(
                            it,
                            ButtonBarFragment.TAG_FRAGMENT_BT_SETTINGS_DIALOG
                        )
                    }
                } else {
                    audioDeviceController.routeAudioToBluetooth()
                }
                softDismiss()
            }
            AudioDeviceType.None -> {
                // A None device is only logged, and only when Logger.DEBUG is set; the menu stays
                // open.
                if (Logger.DEBUG) {
                    Log.w(TAG, "onItemClick: None device type clicked")
                }
            }
            else -> {}
        }
    }
}
