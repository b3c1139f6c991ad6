// Stand-in for Google Play services' Task: a finished call's result or its failure.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {
    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exception != null && exceptionType.isInstance(exception)) throw exceptionType.cast(exception)!!
        if (exception != null) throw RuntimeException(exception)
        return result
    }
}
