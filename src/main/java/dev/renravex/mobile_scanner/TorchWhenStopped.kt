/*
 * An exception type with no message or cause, separate from TorchError so that callers can catch
 * it on its own.
 */
package dev.renravex.mobile_scanner

class TorchWhenStopped : Exception()
