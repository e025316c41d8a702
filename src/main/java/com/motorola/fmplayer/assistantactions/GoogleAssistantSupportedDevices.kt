package com.motorola.fmplayer.assistantactions

/**
 * The phones voice actions are offered on: the maker's own, the ones that carry the FM tuner
 * service and the mods this app drives, known by their manufacturer or brand. Any other build
 * (another maker's phone, an emulator, a test host such as Robolectric, whose Build values all
 * read "robolectric") is not supported.
 */
class GoogleAssistantSupportedDevices {

    fun isDeviceSupported(manufacturer: String, brand: String, product: String, model: String, device: String): Boolean =
        manufacturer.equals(MAKER, ignoreCase = true) || brand.equals(MAKER, ignoreCase = true)

    private companion object {
        const val MAKER = "motorola"
    }
}
