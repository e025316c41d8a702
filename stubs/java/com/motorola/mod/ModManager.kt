// Stand-in for the mod accessory manager client (com.motorola.mod; a phone host library): finds the host's mod manager service and asks it for the attached mods.
package com.motorola.mod

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.RemoteException

/** A client of the mod manager service, over the binder a caller got by binding MOD_SERVICE_NAME. */
class ModManager(@Suppress("UNUSED_PARAMETER") context: Context, private val service: IModManager?) {

    /** The attached mods as the service lists them; the flag is handed on unchanged. */
    @Throws(RemoteException::class)
    fun getModList(flag: Boolean): List<ModDevice>? = service?.getModList(flag)

    companion object {
        /** The host's mod manager service, bound with action com.motorola.mod.action.BIND_MANAGER. */
        @JvmField
        val MOD_SERVICE_NAME = ComponentName("com.motorola.mod", "com.motorola.mod.ModManagerService")

        /** 0 when the host has a mod manager service at MOD_SERVICE_NAME, 1 (missing) otherwise. */
        @JvmStatic
        fun isModServicesAvailable(context: Context): Int {
            val intent = Intent().setComponent(MOD_SERVICE_NAME)
            return if (context.packageManager.resolveService(intent, 0) != null) 0 else 1
        }
    }
}
