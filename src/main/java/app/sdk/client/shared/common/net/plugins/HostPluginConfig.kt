package app.sdk.client.shared.common.net.plugins

/**
 * Configuration of HostPlugin; the plugin reads all it needs from ServiceConfig.
 */
class HostPluginConfig
