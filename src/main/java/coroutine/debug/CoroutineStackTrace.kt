/*
 * Rewrites a throwable's top frame into one with class "_COROUTINE.<label>" and method "_",
 * keeping its file and line; an empty trace throws.
 */
package coroutine.debug

object CoroutineStackTrace{
    val COROUTINE_PREFIX = "_COROUTINE"
    fun findStackFrame(e: Throwable, label: String): StackTraceElement{
        return buildStackFrame(e, label)
    }

    private fun buildStackFrame(e: Throwable, label: String): StackTraceElement{
        val ste = e.stackTrace[0]
        return StackTraceElement(COROUTINE_PREFIX + "." + label,
            "_",
            ste.fileName,
            ste.lineNumber)
    }
}
