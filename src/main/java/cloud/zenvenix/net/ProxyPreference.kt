/*
 * Holds an optional proxy host, port and credentials, all kept as strings that default to null.
 */
package cloud.zenvenix.net

data class ProxyPreference(
    val host: String? = null,
    val port: String? = null,
    val username: String? = null,
    val password: String? = null,
)
