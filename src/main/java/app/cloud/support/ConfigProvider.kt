package app.cloud.support

/**
 * 配置提供者
 */
fun interface ConfigProvider {
    /**
     * 获取配置值
     *
     * @param key 配置键
     * @return 配置值
     */
    fun getValue(key: String): String?
}
