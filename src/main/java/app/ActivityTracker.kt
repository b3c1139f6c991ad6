/*
 * Hands out one lazily built tracker, read under the companion's monitor, whose trackActivity
 * builds a weak reference to the given activity while holding the instance's own lock.
 */
package app

import android.app.Activity
import java.lang.ref.WeakReference

class ActivityTracker {
    private val lock = Any()

    fun trackActivity(activity: Activity) {
        synchronized(lock) {
            // The reference is created but not kept.
            WeakReference(activity)
        }
    }

    companion object {
        @get:JvmName("lazyInstance")
        private val instance by lazy {
            ActivityTracker()
        }

        fun getInstance(): ActivityTracker {
            return synchronized(this) {
                instance
            }
        }
    }
}
