/*
 * Menu entry wrapping one FMDevice for a device list.
 */
package com.motorola.fmplayer.audiorouting

import com.motorola.fmplayer.model.FMDevice

data class DeviceListType(val device: FMDevice): DeviceMenuType()
