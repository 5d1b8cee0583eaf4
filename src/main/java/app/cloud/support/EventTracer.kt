/*
 * Receives each trace event as an already encoded JSON string.
 */
package app.cloud.support

fun interface EventTracer {
    fun trace(json: String)
}
