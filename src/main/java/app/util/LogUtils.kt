/*
 * Passes debug messages through to Android's Log.d with the given tag.
 */
package app.util

import android.util.Log

/**
 * 日志类
 * */

class LogUtils {
    companion object {
        fun logDebug(tag: String, str: String) {
            Log.d(tag, str)
        }
    }
}
