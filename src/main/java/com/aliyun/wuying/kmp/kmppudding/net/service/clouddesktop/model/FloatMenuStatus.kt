/*
 * Maps float menu visibility to the string flags "on" and "off".
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.clouddesktop.model

enum class FloatMenuStatus(val value: String) {
    SHOW("on"), HIDE("off")
}
