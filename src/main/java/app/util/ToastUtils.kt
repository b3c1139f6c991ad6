package app.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class ToastUtils {
    companion object {
        fun showToast(context: Context, text: String) {
            try {
                // One shared toast is reused, so a new message replaces the visible text instead
                // of queuing another toast.
                if (ToastHolder.toast != null) {
                    ToastHolder.toast!!.setText(text)
                } else {
                    // The application's context, so that the kept toast keeps no screen.
                    ToastHolder.toast = Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT)
                }
                ToastHolder.toast!!.show()
            } catch (e: Exception) {
                // Fallback for a thread without a Looper, where making a Toast throws: the toast is
                // made and shown on the main thread, and this thread goes on.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
