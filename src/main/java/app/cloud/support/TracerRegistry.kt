package app.cloud.support

/**
 * Global slot for the optional tracer that the trace functions check first.
 */
object TracerRegistry {
    var tracer: EventTracer? = null
    fun clear() {
        tracer = null
    }
    fun hasTracer(): Boolean {
        return tracer != null
    }
}
