/*
 * Builds synthetic stack frames named after each marker class, taking file and line from the
 * Exception created here.
 */
package coroutine.debug

class CoroutineFrames{
    fun getMarkerOneFrame(): StackTraceElement{
        return CoroutineStackTrace.findStackFrame(Exception(),FrameMarkerOne::class.java.simpleName)
    }

    fun getMarkerTwoFrame(): StackTraceElement{
        return CoroutineStackTrace.findStackFrame(Exception(),FrameMarkerTwo::class.java.simpleName)
    }
}
