package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * File configuration model
 *
 * @param taskId The task ID
 * @param fileName The file name
 * @param fileSize The file size
 * @param sourcePath The source path
 * @param targetPath The target path
 * @param fileType The file type
 * @param fileMD5 The file MD5 checksum
 * @param ossConfig OSS configuration
 */
@Serializable
data class FileConfig(
    @SerialName("TaskId")
    val taskId: String? = null,
    
    @SerialName("FileName")
    val fileName: String? = null,
    
    @SerialName("FileSize")
    val fileSize: Long? = null,
    
    @SerialName("SourcePath")
    val sourcePath: String? = null,
    
    @SerialName("TargetPath")
    val targetPath: String? = null,
    
    @SerialName("FileType")
    val fileType: String? = null,
    
    @SerialName("FileMD5")
    val fileMD5: String? = null,
    
    @SerialName("OssConfig")
    val ossConfig: OssConfig? = null
)
