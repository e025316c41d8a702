/*
 * Mutable data class for a named preset; id defaults to null, stations to empty.
 */
package com.motorola.fmplayer.preset

data class Preset (
  var id: Long? = null,
  var name: String,
  var createdAt: Long,
  var stations: List<PresetStation> = mutableListOf()
)
