/*
 * Holds app update details in a form kotlinx.serialization reads and writes under capitalized JSON
 * keys; every field is nullable and defaults to null, so missing keys decode without error.
 */
package app.cloud.desktop.serializer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name sets the descriptor name, which is independent of this class's package.
 */
@Serializable
@SerialName("com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model.DesktopUpdateInfo")
data class DesktopUpdateInfo(
    @SerialName(value = "CurrentAppVersion")
    var currentAppVersion: String? = null,

    @SerialName(value = "NewAppVersion")
    var newAppVersion: String? = null,

    @SerialName(value = "NewDcdVersion")
    var newDcdVersion: String? = null,

    @SerialName(value = "ReleaseNote")
    var releaseNote: String? = null,

    @SerialName(value = "ReleaseNoteEn")
    var releaseNoteEn: String? = null,

    @SerialName(value = "Size")
    var size: Int? = null,
) {

    /**
     * The serialization plugin attaches serializer() to this companion.
     */
    companion object

}
