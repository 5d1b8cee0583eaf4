/*
 * Describes how an API action is sent: the versions it accepts, its service type and an enabled
 * flag. The factories build login and user-resource configs that default to a single version and
 * to disabled.
 */
package cloud.zenvenix.net

import com.aliyun.wuying.kmp.kmppudding.net.ServiceType

class RequestConfig(
    val versions: List<String>,
    val serviceType: ServiceType,
    val enabled: Boolean
) {
    companion object RequestConfigFactory {
        fun login(
            versions: List<String> = listOf("2021-02-20"),
            enabled: Boolean = false
        ) = RequestConfig(versions, ServiceType.LOGIN, enabled)

        fun userResource(
            versions: List<String> = listOf("2021-02-20"),
            enabled: Boolean = false
        ) = RequestConfig(versions, ServiceType.USERRESOURCE, enabled)
    }
}
