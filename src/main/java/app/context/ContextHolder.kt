package app.context

import android.content.Context

/** Holds the application context for the parts that have no Activity at hand. */
object ContextHolder {
    @JvmField var appContext: Context? = null

    fun getAppContext() = appContext

    fun setAppContext(context: Context?) {
        appContext = context
    }
}
