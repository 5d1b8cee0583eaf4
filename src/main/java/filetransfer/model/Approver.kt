/*
 * Carries an approver's name, phone and email through kotlinx.serialization under capitalised
 * keys; each field is optional and stays null when absent.
 */
package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "com.aliyun.wuying.kmp.kmppudding.net.service.filetransfer.model.Approver")
data class Approver(
    @SerialName(value = "Name")
    val name: String? = null,
    @SerialName(value = "Phone")
    val phone: String? = null,
    @SerialName(value = "Email")
    val email: String? = null
)
