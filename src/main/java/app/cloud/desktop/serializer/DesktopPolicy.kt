/*
 * Holds one desktop's policy settings as a kotlinx.serialization class, so it can be read from and
 * written to structured data such as JSON. Most settings are nullable strings that default to
 * null, and the resolution settings default to the adaptive model with width and height of 0.
 */
package app.cloud.desktop.serializer

import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.WYResolutionModel
import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.WYVisualQuality
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys follow property names except the two proxy fields, whose keys are capitalized. Every
 * property has a default, so input may omit any key. displayPolicy and hoverConfig go through
 * their own named serializers instead of generated ones.
 */
@Serializable
class DesktopPolicy(
    @SerialName("NetProxyRedirRevisedTcp")
    var netProxyRedirRevisedTcp: String? = null,
    @SerialName("NetProxyRedirRevisedUdp")
    var netProxyRedirRevisedUdp: String? = null,
    var appContentProtection: String? = null,
    var cameraRedirect: String? = null,
    var channels: String? = null,
    var clipboard: String? = null,
    var cloudHub: String? = null,
    var endUserApplyAdminCoordinate: String? = null,
    var endUserGroupCoordinate: String? = null,
    var fileXfer: String? = null,
    var internetCommunicationProtocol: String? = null,
    var localDrive: String? = null,
    var printerRedirect: String? = null,
    var remoteCoordinate: String? = null,
    var transportProtocol: String? = null,
    var usbRedirect: String? = null,
    var usbSupplyRedirect: String? = null,
    var videoRedirect: String? = null,
    var visualQuality: WYVisualQuality? = null,
    @Serializable(with = DisplayPolicyJsonSerializer::class)
    var displayPolicy: DisplayPolicy? = null,
    @Serializable(with = HoverConfigJsonSerializer::class)
    var hoverConfig: HoverConfig? = null,
    var sessionResolutionModel: WYResolutionModel = WYResolutionModel.adaptive,
    var sessionResolutionWidth: Int? = 0,
    var sessionResolutionHeight: Int? = 0
)
