/*
 * Holds a desktop record for kotlinx.serialization by mapping each PascalCase key to a nullable,
 * mutable property that defaults to null, so an absent key decodes as null. The class and its
 * properties are open, so subclasses can override them.
 */
package app.cloud.desktop.serializer

import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.RegionLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName sets the type name written wherever a class discriminator is used,
 * such as in polymorphic encoding.
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.DesktopBase")
open class DesktopBase(
    @SerialName("DesktopId") open var desktopId: String? = null,
    @SerialName("ConnectionStatus") open var connectionStatus: String? = null,
    @SerialName("ProtocolType") open var protocolType: String? = null,
    @SerialName("ManagementFlags") open var managementFlags: List<String?>? = null,
    @SerialName("BusinessFlags") open var businessFlags: List<String?>? = null,
    @SerialName("DesktopStatus") open var desktopStatus: String? = null,
    @SerialName("DesktopName") open var desktopName: String? = null,
    @SerialName("SpanId") open var spanId: String? = null,
    @SerialName("TraceId") open var traceId: String? = null,
    @SerialName("RegionLocation") open var regionLocation: RegionLocation? = null
)
