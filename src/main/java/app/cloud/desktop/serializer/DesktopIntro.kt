/*
 * Describes one cloud desktop as a serializable record whose properties map to PascalCase keys
 * such as "OsType" and "ExpiredTime" through their serial names. Every property is nullable and
 * defaults to null, so an absent key decodes to null instead of failing. Time values stay as raw
 * strings and are never parsed here.
 */
package app.cloud.desktop.serializer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name replaces the Kotlin class name in the descriptor, so it is the type
 * identifier used in polymorphic output. Since the class is open and extends DesktopBase, its
 * decoded fields sit alongside whatever DesktopBase declares.
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.DesktopIntro")
open class DesktopIntro (
    @SerialName("DesktopLabel")
    var desktopLabel: String?=null,
    @SerialName("OsType")
    var osType: String?=null,
    @SerialName("Os")
    var os: String?=null,                          // 云电脑的操作系统。
    @SerialName("OsDescription")
    var osDescription: String?=null,            // 操作系统描述
    @SerialName("ExpiredTime")
    var expiredTime: String?=null,                 // 到期时间。
    @SerialName("LastStartTime")
    var lastStartTime: String?=null,               // 最近一次开启云电脑实例的时间。
    @SerialName("OfficeSiteId")
    var officeSiteId: String?=null,
    @SerialName("CreationTime")
    var creationTime: String?=null,                // 创建云电脑的时间。
    @SerialName("DesktopGroupId")
    var desktopGroupId: String?=null,              // 云电脑所属的云电脑组id。
    @SerialName("RegionId")
    var regionId: String?=null,
    @SerialName("UserCustomName")
    var userCustomName: String?=null,
    @SerialName("SupportHibernation")
    var supportHibernation: Boolean?=null,         // 是否支持休眠。
    @SerialName("HibernationBeta")
    var hibernationBeta: Boolean?=null,
    @SerialName("RealDesktopId")
    var realDesktopId: String?=null,               // 真正实例ID。
    @SerialName("FotaUpdate")
    var fotaUpdate: DesktopUpdateInfo?=null,
    @SerialName("SessionType")
    var sessionType: String?=null,
    @SerialName("HasUpgrade")
    var hasUpgrade: Boolean?=null,
    @SerialName("PersonalDesktopType")
    var personalDesktopType: String?=null
) : DesktopBase()
