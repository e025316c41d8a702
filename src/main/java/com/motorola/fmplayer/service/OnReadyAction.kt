/*
 * Sealed base class, so only subclasses declared alongside it can extend it.
 */
package com.motorola.fmplayer.service

sealed class OnReadyAction
