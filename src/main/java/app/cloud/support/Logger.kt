/*
 * Host-provided sink for tagged log messages at four levels.
 */
package app.cloud.support

/**
 * 宿主日志
 */
interface Logger {
    fun info(tag: String, msg: String)
    fun warn(tag: String, msg: String)
    fun error(tag: String, msg: String)
    fun debug(tag: String, msg: String)
}
