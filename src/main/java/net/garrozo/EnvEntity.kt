/*
 * Holds endpoint strings under the serial keys default, vpc, cn-shenzhen, intl and intlVpc, and
 * apis maps names to nested entries of this same type, so entries can nest.
 */
package net.garrozo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an absent key decodes as null.
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.env.EnvEntity")
data class EnvEntity(
    @SerialName("default") val defaultEndpoint: String? = null,
    @SerialName("vpc") val vpcEndpoint: String? = null,
    @SerialName("cn-shenzhen") val shenzhenEndpoint: String? = null,
    @SerialName("intl") val intlEndpoint: String? = null,
    @SerialName("intlVpc") val intlVpcEndpoint: String? = null,
    @SerialName("apis") val apis: Map<String, EnvEntity?>? = null
)
