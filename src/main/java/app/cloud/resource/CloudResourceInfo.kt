/*
 * Describes a bound cloud resource and checks that desktop and workstation entries carry the
 * fields they need; all fields are nullable except type.
 */
package app.cloud.resource

import com.aliyun.wuying.kmp.kmppudding.presenter.CloudResourceType

data class CloudResourceInfo(
    val type: CloudResourceType,
    val personal: Boolean?,
    val resourceId: String?,
    val regionId: String?,
    val protocolType: String?,
    val fotaVersion: String?
) {
    /**
     * For DESKTOP and WORKSTATION, personal must be non-null and resourceId, regionId and
     * protocolType non-empty; fotaVersion is never checked, and any other type always passes.
     */
    fun isValid(): Boolean {
        when (type) {
            CloudResourceType.DESKTOP,
            CloudResourceType.WORKSTATION -> {
                if (personal == null) return false
                if (resourceId.isNullOrEmpty()) return false
                if (regionId.isNullOrEmpty()) return false
                if (protocolType.isNullOrEmpty()) return false
            }
            else -> {
                // 其他类型不做校验，默认视为有效
            }
        }
        return true
    }
}
