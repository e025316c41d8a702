package com.motorola.fmplayer.utils

import android.os.Build
import android.util.Log
import java.util.regex.Pattern

/**
 * Centralized log interface with convenience functions that derive the tag
 * from the calling class.
 */
object Logger {

    // Maximum allowed logger tag length (see android documentation)
    private const val MAX_TAG_LENGTH = 23

    // Common logger prefix to be applied to all tags
    private const val TAG_PREFIX = "FM."

    // Default logger tag
    private const val DEFAULT_TAG = "${TAG_PREFIX}FMPlayer"

    // Stack trace index of the class that is logging
    private const val CLASS_STACK_INDEX = 3

    // Matches anonymous class suffixes such as "$1"
    private val ANONYMOUS_CLASS_PATTERN = Pattern.compile("(\\\$\\d+)+$")

    /**
     * DEBUG is on for non-user builds and for user builds tagged "intcfg".
     */
    private val PRODUCTION_MODE = Build.TYPE == "user" && !Build.TAGS.contains("intcfg")

    @JvmField val DEBUG = !PRODUCTION_MODE

    fun inDebug(action: () -> Unit) {
        if (DEBUG) {
            action()
        }
    }

    /**
     * The lambda runs only when DEBUG, so production never builds the message.
     */
    fun d(tag: String = getTag(), stringFun: () -> String) {
        if (DEBUG) {
            Log.d(tag, stringFun())
        }
    }

    @JvmStatic @JvmOverloads fun d(tag: String = getTag(), string: String) {
        if (DEBUG) {
            Log.d(tag, string)
        }
    }

    @JvmStatic @JvmOverloads fun w(tag: String = getTag(), string: String) {
        if (DEBUG) {
            Log.w(tag, string)
        }
    }

    @JvmStatic @JvmOverloads fun w(tag: String = getTag(), stringFun: () -> String) {
        if (DEBUG) {
            Log.w(tag, stringFun())
        }
    }

    /**
     * Unlike the other levels, errors are logged even in production.
     */
    fun e(tag: String = getTag(), stringFun: () -> String): Int {
        return Log.e(tag, stringFun())
    }

    @JvmStatic @JvmOverloads
    fun e(tag: String = getTag(), string: String): Int {
        return Log.e(tag, string)
    }

    fun e(tag: String = getTag(), stringFun: () -> String, exception: Exception) {
        Log.e(tag, stringFun(), exception)
    }

    @JvmStatic @JvmOverloads
    fun e(tag: String = getTag(), string: String, exception: Exception) {
        Log.e(tag, string, exception)
    }

    fun v(tag: String = getTag(), stringFun: () -> String) {
        if (DEBUG) {
            Log.v(tag, stringFun())
        }
    }

    @JvmStatic @JvmOverloads fun v(tag: String = getTag(), string: String) {
        if (DEBUG) {
            Log.v(tag, string)
        }
    }

    /**
     * Returns `FM.SimpleClassName` of the caller, with anonymous class suffixes removed.
     *
     * @return logger tag reflecting the calling class in debug builds, the default tag otherwise.
     */
    @JvmStatic fun getTag(): String {
        if (DEBUG) {
            // Index 3 counts fixed frames above this call; adding a wrapper between the caller and
            // getTag shifts which class is picked.
            val throwable = Thread.currentThread().stackTrace[CLASS_STACK_INDEX]
            var className = throwable.className
            val classFunctionMatcher = ANONYMOUS_CLASS_PATTERN.matcher(className)

            if (classFunctionMatcher.find()) {
                className = classFunctionMatcher.replaceAll("")
            }

            // Return as `TAG.SimpleClassName`, cut to MAX_TAG_LENGTH chars.
            className = className.substring(className.lastIndexOf('.') + 1)
            // Example: "com.a.Radio$1$2" becomes "Radio", then "FM.Radio". The 23-char cap
            // includes the prefix, leaving 20 chars of class name.
            var loggerTag = TAG_PREFIX + className
            if (loggerTag.length > MAX_TAG_LENGTH) {
                loggerTag = loggerTag.substring(0, MAX_TAG_LENGTH)
            }
            return loggerTag
        }
        // Production skips the stack walk, so every tag there is the default.
        return DEFAULT_TAG
    }
}
