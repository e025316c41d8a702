package com.motorola.fmplayer.model

/**
 * This data class holds the custom region configuration
 * @param customRegionIndex custom region idx, 0-x where x is the last read custom region mapping
 * @param portableRegionIndex represents the portable region index corresponding to the customRegionIdx
 */
class CustomRegionConfig(val customRegionIndex: Int, val portableRegionIndex: Int?)
