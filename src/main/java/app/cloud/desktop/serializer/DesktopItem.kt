/*
 * Declares a serializable model that extends DesktopIntro with extra desktop fields, each read
 * from the PascalCase key named in @SerialName and left null when that key is absent.
 */
package app.cloud.desktop.serializer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name given below, not the Kotlin class name, identifies this type in serialized form,
 * for example as a polymorphic type discriminator.
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.DesktopItem")
open class DesktopItem : DesktopIntro() {
    @SerialName("Memory") var memory: Double? = null
    @SerialName("Cpu") var cpu: Double? = null
    @SerialName("NetworkInterfaceId") var networkInterfaceId: String? = null
    @SerialName("ImageId") var imageId: String? = null
    @SerialName("GpuMemory") var gpuMemory: Int? = null
    @SerialName("PolicyGroupId") var policyGroupId: String? = null
    @SerialName("OfficeSiteType") var officeSiteType: String? = null
    @SerialName("StartTime") var startTime: String? = null
    @SerialName("PolicyGroupName") var policyGroupName: String? = null
    /**
     * Null means the key was missing, which differs from an empty list.
     */
    @SerialName("EndUserIds") var endUserIds: List<String>? = null
    @SerialName("BundleId") var bundleId: String? = null
    @SerialName("ConsumeTime") var consumeTime: Int? = null
}
