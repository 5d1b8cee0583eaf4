/*
 * Supplies the Android Platform implementation, and each call builds a new instance.
 */
package cloud.zenvenix

import com.aliyun.wuying.kmp.kmppudding.AndroidPlatform

fun createPlatform(): Platform = AndroidPlatform()
