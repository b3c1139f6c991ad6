/*
 * Forwards activity resume and pause to Adjust and passes each resumed activity to the
 * ActivityTracker singleton first; the other lifecycle events are left empty.
 */
package app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        ActivityTracker.getInstance().trackActivity(activity)
        // Adjust.onResume and Adjust.onPause pair up for each activity, so Adjust sees when the
        // app is in the foreground.
        Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        Adjust.onPause()
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
