/*
 * Data-less OnReadyAction subtype; as a plain class, two instances are never equal.
 */
package com.motorola.fmplayer.service

internal class ScanOnReadyAction : OnReadyAction()
