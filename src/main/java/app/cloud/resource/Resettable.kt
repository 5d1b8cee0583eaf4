/*
 * Contract for objects whose held state can be cleared.
 */
package app.cloud.resource

interface Resettable {
    fun reset()
}
