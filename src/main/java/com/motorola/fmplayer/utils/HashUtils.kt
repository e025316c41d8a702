package com.motorola.fmplayer.utils

import android.util.Log
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

val TAG = Logger.getTag()

/**
 * Creates a MD5 hash of the string.
 *
 * @return A hex string with the result of the hash.
 */
fun String.md5Hash(): String? {
  // Stays null when MD5 is unavailable, so callers get null instead of an exception.
  var result: String? = null
  try {
    val md = MessageDigest.getInstance("MD5")
    val bytes = toByteArray()
    md.update(bytes, 0, bytes.size)
    val magnitude = BigInteger(1, md.digest())
    // Zero-padding keeps 32 hex characters when the digest starts with zero bytes.
    result = String.format("%032x", magnitude)
  } catch (e: NoSuchAlgorithmException) {
    e.printStackTrace()
    if (Logger.DEBUG) Log.d(TAG, "Could not do the hash for this string")
  }
  return result
}
