package app.looper

import android.os.Looper

/** Holds the one MessageHandler on the main Looper that server results are handed to. */
object MainLooperHolder {
    val handler by lazy { MessageHandler(Looper.getMainLooper()) }

    /** Hands a result to the handler, its text under "value". */
    fun send(what: Int, value: String) {
        val message = handler.obtainMessage(what)
        message.data.putString("value", value)
        handler.sendMessage(message)
    }
}
