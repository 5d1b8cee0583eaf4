/*
 * Defines the two service kinds, LOGIN and USERRESOURCE.
 */
package com.aliyun.wuying.kmp.kmppudding.net

enum class ServiceType {
    LOGIN, USERRESOURCE,
}
