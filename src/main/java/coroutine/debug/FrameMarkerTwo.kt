/*
 * Empty class whose simple name labels the second synthetic coroutine frame.
 */
package coroutine.debug

internal class FrameMarkerTwo {
}
