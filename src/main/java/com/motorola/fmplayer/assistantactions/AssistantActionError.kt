/*
 * Ways an assistant action can fail; the error dialog gives text to some.
 */
package com.motorola.fmplayer.assistantactions

enum class AssistantActionError {
    FrequencyFormat,
    NoFrequencyMatchForName,
    FrequencyOutOfBounds,
    NoFavoritesForTuneAction,
    EmptyStationName,
    NoFavoriteStation
}
