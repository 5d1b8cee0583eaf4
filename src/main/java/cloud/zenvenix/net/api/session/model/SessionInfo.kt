package cloud.zenvenix.net.api.session.model

/**
 * Login token and session id handed to ServiceConfig.InitSuccessCallback; a null field keeps the
 * stored value.
 */
data class SessionInfo(
    val loginToken: String? = null,
    val sessionId: String? = null,
)
