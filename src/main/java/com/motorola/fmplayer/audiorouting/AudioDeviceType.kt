/*
 * Lists the output types the player routes between, each paired with an integer force constant.
 */
package com.motorola.fmplayer.audiorouting

private const val FORCE_NONE = 0
private const val FORCE_SPEAKER = 1
private const val FORCE_HEADPHONES = 2
private const val FORCE_BT_A2DP = 4

enum class AudioDeviceType(var forceConstant: Int) {
    None(FORCE_NONE),
    Speaker(FORCE_SPEAKER),
    Headset(FORCE_HEADPHONES),
    Bluetooth(FORCE_BT_A2DP)
}
