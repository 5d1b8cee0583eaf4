package app.cloud.support

/**
 * Forwards messages to the registry's current logger under a fixed tag; log instead uses the
 * caller's tag at debug level.
 */
object KmpLog {
    fun info(msg: String) {
        LoggerRegistry.getLogger().info("[KMPPudding]", msg)
    }
    fun warn(msg: String) {
        LoggerRegistry.getLogger().warn("[KMPPudding]", msg)
    }
    fun debug(msg: String) {
        LoggerRegistry.getLogger().debug("[KMPPudding]", msg)
    }
    fun log(tag: String, msg: String) {
        LoggerRegistry.getLogger().debug(tag, msg)
    }
    fun error(msg: String) {
        LoggerRegistry.getLogger().error("[KMPPudding]", msg)
    }
}
