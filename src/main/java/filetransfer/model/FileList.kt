/*
 * Models a JSON-decoded list response; absent keys decode as null.
 */
package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JVM callers read taskList through getFiles.
 */
@Serializable
data class FileList(

    @SerialName("NextToken") val nextToken: String? = null,
    @SerialName("TaskList") @get:JvmName("getFiles") val taskList: List<FileInfo>? = null,
    @SerialName("IconConfig") val iconConfig: Map<String, String>? = null,
)
