/*
 * Lazily opens a private SharedPreferences file on first access, throwing if
 * AppContextHolder.context is still null.
 */
package com.aliyun.wuying.kmp.kmppudding

import android.content.Context
import android.content.SharedPreferences
import cloud.zenvenix.AppContextHolder

class AndroidConfig {
    val sharedPreferences: SharedPreferences by lazy {
        AppContextHolder.context!!.getSharedPreferences("com.aliyun.wuying.kmp.kmppudding", Context.MODE_PRIVATE)
    }
}
