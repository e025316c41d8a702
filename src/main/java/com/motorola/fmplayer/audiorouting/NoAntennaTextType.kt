/*
 * Data-free menu entry kind standing for the no-antenna text.
 */
package com.motorola.fmplayer.audiorouting

object NoAntennaTextType: DeviceMenuType()
