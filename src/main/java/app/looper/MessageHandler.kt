package app.looper

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * Dispatches on info.what. 20481 and 20482 share a branch, and any other code is only logged.
 */
class MessageHandler(looper: Looper) : Handler(looper) {
    override fun handleMessage(info: Message) {
        super.handleMessage(info)
        Log.d("oneSDK", "id ".toString() + info.what)
        if (info.what == 20481 || info.what == 20482) {
            // getString returns null for a missing key, and toString() on null gives "null", so a
            // missing value also counts as non-empty.
            if (info.data.getString("value").toString().isNotEmpty()) {
                // the context needed to handle the value is null here, so this fails
                throw NullPointerException()
            }
        } else if (info.what == 20484) {
            if (info.data.getString("value").toString().isNotEmpty()) {
                throw NullPointerException()
            }
        } else if (info.what == 20483) {
            info.data.getString("value")
            throw NullPointerException()
        }
    }
}
