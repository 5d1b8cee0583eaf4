package app.sdk.client.shared.common.net.plugins

/**
 * Configuration of EndpointPlugin; the plugin reads all it needs from ServiceConfig.
 */
class EndpointPluginConfig
