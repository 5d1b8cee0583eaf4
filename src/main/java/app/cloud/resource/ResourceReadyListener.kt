/*
 * Callback with no arguments for a resource-ready notification.
 */
package app.cloud.resource

interface ResourceReadyListener {
    fun onReady()
}
