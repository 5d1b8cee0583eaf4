/*
 * Holds one cloud desktop package's billing and usage figures as decoded by kotlinx.serialization,
 * mapping PascalCase JSON keys to Kotlin properties. Each property is nullable with a null
 * default, so a missing key decodes to null.
 */
package app.cloud.desktop.serializer

import com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.PackageState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Times stay as the payload's raw strings, unparsed; core hours are Doubles, remaining months an
 * Int.
 */
@Serializable
data class PackageBillingInfo(
    @SerialName("ExpiredTime") val expiredTime: String? = null,
    @SerialName("InstanceId") val instanceId: String? = null,
    @SerialName("Name") val packageName: String? = null,
    @SerialName("StartTime") val startTime: String? = null,
    @SerialName("PeriodEndTime") val periodEndTime: String? = null,
    @SerialName("PeriodStartTime") val periodStartTime: String? = null,
    @SerialName("RemainingPackageMonth") val remainingPackageMonth: Int? = null,
    @SerialName("RemainingCoreHours") val remainingCoreHours: Double? = null,
    @SerialName("TotalCoreHours") val totalCoreHours: Double? = null,
    @SerialName("PackageState") val packageState: PackageState? = null,

    @SerialName("IsRenewable") val isRenewable: Boolean? = null,
    @SerialName("IsAutoPay") val isAutoPay: Boolean? = null,
    @SerialName("TrialFlag") val trialFlag: String? = null
)
