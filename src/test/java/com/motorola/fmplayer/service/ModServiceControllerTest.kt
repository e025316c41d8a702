/*
 * Checks isGamePadConnected against a mod manager service faked through Robolectric's
 * package-manager and bind-service shadows. attach registers the service name and the binder that
 * will answer bindService, so each later call sees the list given to the latest attach. The answer
 * arrives through a callback, which is read after the main looper is drained.
 */
package com.motorola.fmplayer.service

import android.os.Looper
import com.motorola.mod.IModManager
import com.motorola.mod.ModDevice
import com.motorola.mod.ModManager
import com.motorola.mod.ModProtocol
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen's question whether a gamepad mod is attached. */
@RunWith(RobolectricTestRunner::class)
class ModServiceControllerTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Does the host's part: a mod manager service that lists [mods]. */
    private fun attach(vararg mods: ModDevice) {
        shadowOf(app.packageManager).addServiceIfNotPresent(ModManager.MOD_SERVICE_NAME)
        shadowOf(app).setComponentNameAndServiceForBindService(ModManager.MOD_SERVICE_NAME,
                object : IModManager.Stub() {
                    override fun getModList(flag: Boolean) = mods.toList()
                })
    }

    /**
     * Starts as null, so a callback that never ran would fail the assertions as null rather than
     * pass as false.
     */
    private fun gamePadConnected(): Boolean? {
        var connected: Boolean? = null
        ModServiceController(app).isGamePadConnected { connected = it }
        shadowOf(Looper.getMainLooper()).idle()
        return connected
    }

    @Test
    fun aGamePadIsConnectedOnlyWhenTheModManagerListsOne() {
        // With no service registered, the callback must still run and answer false.
        assertEquals(false, gamePadConnected())

        val speaker = ModDevice(0x0128, 0x00A0003, listOf(ModProtocol.Protocol.MODS_AUDIO))
        attach(speaker)
        assertEquals(false, gamePadConnected())

        // Adding a second device with another id value and no protocols turns the answer true.
        attach(speaker, ModDevice(0x0128, 0x00A0002, emptyList()))
        assertEquals(true, gamePadConnected())
        // Once the answer is given, no service connection may be left bound.
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }
}
