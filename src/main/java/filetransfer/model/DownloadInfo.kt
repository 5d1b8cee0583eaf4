package filetransfer.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Download information model
 *
 * @param url Download URL
 * @param expireTime Expiration time
 * @param ossAccessKeyId OSS access key ID
 * @param ossAccessKeySecret OSS access key secret
 * @param ossSecurityToken OSS security token
 * @param bucket OSS bucket name
 * @param objectKey OSS object key
 * @param region OSS region
 */
@Serializable
data class DownloadInfo(
    @SerialName("Url")
    val url: String? = null,
    
    @SerialName("ExpireTime")
    val expireTime: String? = null,
    
    @SerialName("OssAccessKeyId")
    val ossAccessKeyId: String? = null,
    
    @SerialName("OssAccessKeySecret")
    val ossAccessKeySecret: String? = null,
    
    @SerialName("OssSecurityToken")
    val ossSecurityToken: String? = null,
    
    @SerialName("Bucket")
    val bucket: String? = null,
    
    @SerialName("Object")
    val objectKey: String? = null,
    
    @SerialName("Region")
    val region: String? = null
)
