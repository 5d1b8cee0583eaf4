package app.cloud.support

import cloud.zenvenix.createPlatform

object LoggerRegistry {
    private var logger: Logger? = null
    private var overrideLogger: Logger? = null

    /**
     * 获取当前配置的日志记录器实例。
     *
     * 如果 [overrideLogger] 被设置，则返回该实例；否则返回缓存的 [logger]，未缓存时从平台创建并存储到 [logger] 中然后返回。
     */
    fun getLogger(): Logger {
        // The override wins but is never cached. The platform logger is cached after first
        // creation, so clearOverride() falls back to it without recreating it.
        return overrideLogger ?: logger ?: createPlatform().logger.also { logger = it }
    }

    /**
     * 检查是否已设置 override logger。
     */
    fun hasOverride(): Boolean = overrideLogger != null

    /**
     * 移除 override logger 的设置。
     */
    fun clearOverride() {
        overrideLogger = null
    }

    /**
     * 使用给定的 [newLogger] 覆盖原有的 logger。
     *
     * 此方法允许在运行时动态替换使用的日志记录器。
     *
     * @param newLogger 新的日志记录器实例
     */
    fun setOverride(newLogger: Logger) {
        overrideLogger = newLogger
    }
}
