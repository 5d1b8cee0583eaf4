package app.cloud.desktop.serializer

import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.RegionLocation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 标准版云桌面扩展信息
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.DesktopItemStandard")
class DesktopItemStandard(
    @SerialName("InvestigationLink") var investigationLink: String? = null,
    @SerialName("TotalTime") var totalTime: Int? = null,
    @SerialName("RemainTime") var remainTime: Int? = null,
    @SerialName("FirstStarted") var firstStarted: Boolean? = null,
    @SerialName("CreateUserId") var createUserId: String? = null,
    @SerialName("UserId") var userId: String? = null,
    @SerialName("CreateUserName") var createUserName: String? = null,
    @SerialName("BundleName") var bundleName: String? = null,
    @SerialName("ResourceTypeDesc") var resourceTypeDesc: String? = null,
    @SerialName("UserCity") var userCity: String? = null,
    @SerialName("DesktopSpecCode") var desktopSpecCode: String? = null,
    @SerialName("SupportPackage") var supportPackage: Boolean? = null,
    @SerialName("SupportPackageSpecCodes") var supportPackageSpecCodes: List<String>? = null,
    @SerialName("BillStatus") var billStatus: String? = null,
    @SerialName("SupportRenewRedeemCode") var supportRenewRedeemCode: Boolean? = null,
    @SerialName("SupportRenewSelfBuy") var supportRenewSelfBuy: Boolean? = null,
    @SerialName("PackageBillingInfoList") var packageBillingInfoList: List<PackageBillingInfo>? = null,
    @SerialName("ProgressNum") var progressNum: Int? = null,
    @SerialName("ReleaseTime") var releaseTime: String? = null,
    @SerialName("ProfileLocation") var profileLocation: String? = null,

    ) : DesktopItem()
