package app.cloud.support

/**
 * Mutable holder filled by TicketParser; any field whose key is absent stays null.
 */
class TicketInfo {
    var popUrl: String? = null
    var streamType: Int? = null
    var fotaVersion: String? = null
    var osType: String? = null
    var uuid: String? = null
    var authCode: String? = null

    /**
     * Prints every field, authCode included.
     */
    override fun toString(): String {
        return "TicketInfo(popUrl=$popUrl, streamType=$streamType, fotaVersion=$fotaVersion, osType=$osType, uuid=$uuid, authCode=$authCode)"
    }
}
