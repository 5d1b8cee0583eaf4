/*
 * Represents an outcome that holds either success data or an error value, never both.
 */
package cloud.zenvenix.net

sealed interface Result<out D, out E> {
    data class Success<out D>(val data: D): Result<D, Nothing>
    data class Failure<out E>(val error: E): Result<Nothing, E>
}
