package app.cloud.desktop.serializer

import kotlinx.serialization.Serializable

/**
 * The mobile-client switches of the hover config, as EngineListener reads them.
 */
@Serializable
data class MobileClient(
    val hibernation: String? = null,
    val restart: String? = null,
    val shutdown: String? = null,
    val disconnect: String? = null,
    val statusMonitor: String? = null,
    val device: String? = null,
    val fileTransfer: String? = null,
    val desktopManager: String? = null,
    val safeMenu: String? = null,
)
