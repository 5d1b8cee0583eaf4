/*
 * Adapts the shared Logger interface to Android's Log class, sending each of the four levels to
 * the matching Log call with the tag and message unchanged.
 */
package cloud.zenvenix

import android.util.Log

import app.cloud.support.Logger

class AndroidLogger: Logger {

    override fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun warn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    override fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
