/*
 * Requests error-code translations for a language and an optional category, then decodes the
 * Translations object of the JSON reply into ErrorTranslations. The call suspends, and the outcome
 * comes back as a Result holding either the translations or a RequestError.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.localization

import cloud.zenvenix.net.Result
import app.cloud.client.kmp.core.net.model.localization.bean.ErrorTranslations
import com.aliyun.wuying.kmp.kmppudding.net.RequestError
import com.aliyun.wuying.kmp.kmppudding.net.ServiceBase
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

object LocalizationService {

    /**
     * @description 获取错误码翻译
     * @param language 语种
     *
     * @param classify 错误码分类
     *
     */
    suspend fun getErrorTranslations(
        language: String?,
        classify: String? = null,
    ): Result<ErrorTranslations, RequestError> {
        // Language and Classify may be null; they stay in the map as null values, and the request
        // helper decides what to do with them.
        val params = mutableMapOf(
            "Action" to "GetErrorTranslations",
            "Language" to language,
            "Classify" to classify,
        )

        return ServiceBase.syncEcdRequest(
            params,
            null,
            regionA = true,
        ) {
            getAppJson().run {
                (decodeFromString<JsonElement>(it).jsonObject["Translations"]!!).jsonObject.run {
                    decodeFromJsonElement<ErrorTranslations>(this)
                }
            }
        }
    }

}
