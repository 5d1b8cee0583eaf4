package app.cloud.support

import cloud.zenvenix.createPlatform

/**
 * Reads the SDK version from a newly created platform on each call.
 */
object SdkVersionProvider {
    fun getSdkVersion(): String {
        return createPlatform().sdkVersion
    }
}
