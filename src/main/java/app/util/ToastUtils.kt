package app.util

import android.content.Context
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
                    ToastHolder.toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
                }
                ToastHolder.toast!!.show()
            } catch (e: Exception) {
                // Fallback for a thread without a Looper, where making a Toast throws; loop() then
                // blocks this thread while it runs the queue.
                Looper.prepare()
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                Looper.loop()
            }
        }
    }
}
