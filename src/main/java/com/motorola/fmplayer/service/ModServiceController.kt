/*
 * Detects a gamepad mod through the mod services, either once or continuously. isGamePadConnected
 * binds to the mod manager service, reports through the callback whether any listed mod matches
 * the gamepad vendor and product ids, then unbinds. It reports false at once when the services are
 * unavailable. addModListener keeps a single broadcast receiver in gamePadReceiver for enumeration
 * and detach events until removeModListener unregisters it and clears the field.
 */
package com.motorola.fmplayer.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import com.motorola.fmplayer.utils.Logger
import com.motorola.mod.IModManager
import com.motorola.mod.ModDevice
import com.motorola.mod.ModManager

class ModServiceController(private val context: Context) {

    private var gamePadReceiver: BroadcastReceiver? = null

    fun isGamePadConnected(callback: (isConnected: Boolean) -> Unit) {
        // Only a result of 0 is treated as available; any other value reports false without
        // binding.
        if (ModManager.isModServicesAvailable(context) == 0) {
            Intent("com.motorola.mod.action.BIND_MANAGER")
                    .apply {
                        component = ModManager.MOD_SERVICE_NAME
                    }
                    .let {
                        context.bindService(it, object : ServiceConnection {
                            override fun onServiceConnected(
                                    name: ComponentName?,
                                    service: IBinder?
                            ) {
                                if (Logger.DEBUG)
                                    Log.d(TAG, "onServiceConnected")

                                val modManager = ModManager(
                                        context,
                                        IModManager.Stub.asInterface(service)
                                )

                                // A null mod list falls through to the false report below.
                                modManager.getModList(false)?.let {
                                    if (it.any{ isGamePadMod(it) }) {
                                        callback.invoke(true)
                                        // Unbinding here limits the connection to this one query,
                                        // and the return skips the false report.
                                        context.unbindService(this)
                                        return
                                    }
                                }

                                callback.invoke(false)
                                context.unbindService(this)
                            }
                            override fun onServiceDisconnected(name: ComponentName?) {
                                if (Logger.DEBUG)
                                    Log.d(TAG, "onServiceDisconnected")
                            }
                        }, Context.BIND_AUTO_CREATE)
                    }
        } else {
            callback.invoke(false)
        }
    }

    fun addModListener(callback: (isConnected: Boolean) -> Unit) {

        // The null check turns repeated calls into no-ops: a single receiver stays registered, and
        // the first callback remains the one in use.
        if (ModManager.isModServicesAvailable(context) == 0 &&
            gamePadReceiver == null) {

            if (Logger.DEBUG)
                Log.d(TAG, "addModListener")

            gamePadReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {

                    val action = intent.action ?: return
                    // Broadcasts with no action or no ModDevice extra are ignored.
                    val mod = intent.getParcelableExtra<Parcelable?>("mod") as? ModDevice ?: return

                    // Only gamepad mods trigger the callback; other mods attaching or detaching
                    // produce no call.
                    when (action) {
                        "com.motorola.mod.action.MOD_ENUMERATION_DONE" ->
                            if (isGamePadMod(mod)) callback.invoke(true)
                        "com.motorola.mod.action.MOD_DETACH" ->
                            if (isGamePadMod(mod)) callback.invoke(false)
                        else ->
                            if (Logger.DEBUG) Log.d(TAG, "onReceive: unknown action - $action")
                    }
                }
            }

            val filter = IntentFilter("com.motorola.mod.action.MOD_ENUMERATION_DONE").apply {
                addAction("com.motorola.mod.action.MOD_DETACH")
            }

            // Broadcasts reach this receiver only from senders holding the mod internal
            // permission.
            context.registerReceiver(gamePadReceiver, filter, "com.motorola.mod.permission.MOD_INTERNAL", null)
        }
    }

    fun removeModListener() {
        // Clearing the field lets addModListener register again. A second call does nothing
        // because the field is then null.
        gamePadReceiver?.let { context.unregisterReceiver(it) }
        gamePadReceiver = null
    }

    /**
     * A match needs both the vendor id and the product id to be equal.
     */
    private fun isGamePadMod(modDevice: ModDevice) =
        (modDevice.vendorId == MOTOROLA_VENDORID && modDevice.productId == GAMEPAD_PRODUCTID)

    companion object {
        private const val MOTOROLA_VENDORID = 0x0128
        private const val GAMEPAD_PRODUCTID = 0x00A0002
        val TAG: String = Logger.getTag()
    }
}
