/*
 * Global mutable holder for an optional config provider and secure codec, both null until assigned
 * and returned to null by clear.
 */
package app.cloud.support

/**
 * 提供全局可访问的配置访问点，并封装了对安全编解码器的管理
 */
object ConfigRegistry {
    /**
     * 可选的配置提供者实例，在未设置时为null
     */
    var config: ConfigProvider? = null
    /**
     * 可选的安全编解码器实例，在未设置时为null
     */
    var secure: SecureCodec? = null

    /**
     * 清除配置信息
     */
    fun clear() {
        // After clearing, hasConfig and hasSecure both return false.
        config = null
        secure = null
    }

    /**
     * 检查是否配置了配置提供者
     * @return 如果配置提供者已配置，则返回true；否则返回false
     */
    fun hasConfig(): Boolean {
        return config != null
    }

    /**
     * 检查是否配置了安全编解码器
     * @return 如果安全编解码器已配置，则返回true；否则返回false
     */
    fun hasSecure(): Boolean {
        return secure != null
    }
}
