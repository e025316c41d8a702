// Stand-in for the mod accessory protocols (com.motorola.mod; a phone host library): the protocol a mod declares.
package com.motorola.mod

class ModProtocol {
    enum class Protocol { MODS_AUDIO }
}
