/*
 * Lists what the client knows about the service. It maps action names to their request settings,
 * names two known regions with a helper that swaps between them, and keeps a separate array of
 * action names.
 */
package cloud.zenvenix.net

val RegisteredApi = mapOf<String, RequestConfig>(
    "UpdateUserResourcesOrder" to RequestConfig.userResource(),
    "DescribeUserResources" to RequestConfig.userResource(),
    "GetLoginToken" to RequestConfig.login(),
    "FindIdpListByLoginIdentifier" to RequestConfig.login(enabled = true),
    "RefreshLoginToken" to RequestConfig.login(),
)

val Regions = listOf("cn-shanghai", "cn-hangzhou")

/**
 * Returns the other known region, or the value itself when it is not a known region.
 */
fun String.takeReverseRegion(): String {
    return if (Regions.contains(this)) {
        // The index wraps around the list. cn-shanghai at index 0 gives index 1, which is
        // cn-hangzhou, and cn-hangzhou gives (1+1)%2=0, which is cn-shanghai.
        val nextIndex = (Regions.indexOf(this) + 1) % Regions.size
        Regions[nextIndex]
    } else this
}

val ACTION_NAMES = arrayOf(
    "DeleteMcMessage",
    "ListMcMessages",
    "TagMcMessageRead",
    "ListMcRealtimeMessages",
    "ListMcMessageButtonConfig",
    "GetUnreadMcMessageCount",
    "HandleMcMessageCallBack",
    "SetMcMessagesPushSwitch",
    "GetMcMessagesPushSwitch",
    "DescribeUserResources",
    "UpdateUserResourcesOrder",
    "DescribeCloudResources",
)
