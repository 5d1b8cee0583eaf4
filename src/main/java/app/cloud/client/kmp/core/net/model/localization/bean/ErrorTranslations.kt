package app.cloud.client.kmp.core.net.model.localization.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "Translations" object of GetErrorTranslations: error key to text, plus fallback texts.
 */
@Serializable
data class ErrorTranslations(
    @SerialName("Translations") val translations: Map<String, String>? = null,
    @SerialName("Fallbacks") val fallbacks: Map<String, String>? = null,
)
