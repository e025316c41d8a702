/*
 * Sealed root of the entry kinds a device menu can hold.
 */
package com.motorola.fmplayer.audiorouting

sealed class DeviceMenuType
