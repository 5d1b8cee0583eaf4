/*
 * Declares an empty class that has no members or behavior.
 */
package cloud.zenvenix.net.misc

class MiscMarkerA
