/*
 * Lists the kinds of cloud resource that init handles differently.
 */
package com.aliyun.wuying.kmp.kmppudding.presenter

enum class CloudResourceType {
    DESKTOP,
    APP,
    ANDROID,
    GAME,
    WORKSTATION
}
