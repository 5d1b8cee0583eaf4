/*
 * Holds one process-wide Android Context that callers set and read directly; it is null until a
 * caller assigns it.
 */
package cloud.zenvenix

import android.annotation.SuppressLint
import android.content.Context

object AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    var context: Context? = null
}
