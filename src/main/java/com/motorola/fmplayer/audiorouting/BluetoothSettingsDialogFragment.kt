package com.motorola.fmplayer.audiorouting

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.motorola.fmplayer.R

/**
 * Shown when the output menu's Bluetooth entry is chosen with no Bluetooth audio device connected:
 * offers the system's Bluetooth settings, where one can be paired or connected.
 */
class BluetoothSettingsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.bluetooth)
            .setMessage(R.string.bluetooth_settings_message)
            .setPositiveButton(R.string.bluetooth_settings_open) { _, _ ->
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

    fun showAllowingStateLoss(manager: FragmentManager, tag: String) {
        manager.beginTransaction().add(this, tag).commitNowAllowingStateLoss()
    }

    companion object {
        fun newInstance() = BluetoothSettingsDialogFragment()
    }
}
