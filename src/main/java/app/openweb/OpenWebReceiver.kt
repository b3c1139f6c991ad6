package app.openweb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb

class OpenWebReceiver : BroadcastReceiver() {
    // The extra and the reasons that the system puts on ACTION_CLOSE_SYSTEM_DIALOGS.
    val reasonExtra = "reason"
    val recentAppsReason = "recentapps"
    val homeKeyReason = "homekey"
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        var reason: String? = null
        // The reason is read only for this action; any other action leaves it null and nothing
        // happens.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == action) {
            reason = intent.getStringExtra(reasonExtra)
        }
        // Reasons other than the two known values fall through with no effect.
        if (reason != null) {
            // Both known reasons close the open pay page.
            if (reason == homeKeyReason) {
                oneSDKOpenWeb.instance?.finish()
            } else if (reason == recentAppsReason) {
                oneSDKOpenWeb.instance?.finish()
            }
        }
    }
}
