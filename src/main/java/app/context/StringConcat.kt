package app.context

object StringConcat {
    // tag, paramName and valueName take part only in the null checks of the arguments
    fun concat(prefix: String, suffix: String, tag: String, paramName: String, valueName: String): String {
        // Returns prefix followed by suffix, e.g. "url is " and "x" give "url is x".
        val result = StringBuilder(prefix)
        result.append(suffix)
        return result.toString()
    }
}
