/*
 * Exception with a fixed message saying the favorites list is empty.
 */
package com.motorola.fmplayer.preset

class NoFavoritesForTuneException : Exception("The favorites list is empty")
