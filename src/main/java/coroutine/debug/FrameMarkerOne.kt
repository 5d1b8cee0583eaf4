/*
 * Empty class whose simple name labels the first synthetic coroutine frame.
 */
package coroutine.debug

internal class FrameMarkerOne {
}
