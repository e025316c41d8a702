/*
 * Stateless OnReadyAction subtype that carries no data; instances compare by identity, not value.
 */
package com.motorola.fmplayer.service

internal class PlayFavoriteOnReadyAction : OnReadyAction()
