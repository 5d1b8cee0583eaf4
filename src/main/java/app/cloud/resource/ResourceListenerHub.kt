package app.cloud.resource

import app.cloud.desktop.serializer.DesktopPolicy

/**
 * Holds ready listeners and one DesktopPolicy listener; reset empties both.
 */
class ResourceListenerHub : Resettable {
    val listeners = mutableListOf<ResourceReadyListener>()
    var listener: DesktopPolicy? = null
    override fun reset() {
        listeners.clear()
        listener = null
    }
}
