package app.util

import android.widget.Toast

/** The one Toast that ToastUtils shows every message in. */
object ToastHolder {
    var toast: Toast? = null
}
