/*
 * Turns model-key to business-code pairs into a DescribeClientDynamicConfig request and sends it
 * through ServiceBase.ecdRequest, which reports either a decoded ElvaRelResponse or a RequestError
 * through the callbacks.
 */
package com.aliyun.wuying.kmp.kmppudding.net.service.elvarel

import com.aliyun.wuying.kmp.kmppudding.net.RequestError
import com.aliyun.wuying.kmp.kmppudding.net.ServiceBase
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import elvarel.model.ElvaRelResponse

object ElvaRelService {

    fun describeClientDynamicConfig(
        modelBusinessParams: Map<String, String>,
        onSuccess: (ElvaRelResponse) -> Unit,
        onFailure: (RequestError) -> Unit,
    ) {
        val modelKeys = modelBusinessParams.keys.toList()

        val params = mutableMapOf<String, String?>("Action" to "DescribeClientDynamicConfig")
        // Both lists use the same one-based index so that each key stays paired with its code; for
        // example, {a: x} gives ModelKeys.1=a and BusinessCodes.1=x, and an empty map sends only
        // Action.
        modelKeys.forEachIndexed { index, modelKey ->
            params["ModelKeys.${index + 1}"] = modelKey
            params["BusinessCodes.${index + 1}"] = modelBusinessParams[modelKey]
        }

        ServiceBase.ecdRequest(
            param = params,
            regionId = "cn-shanghai",
            onSuccess = onSuccess,
            onFailure = onFailure,
            jsonParse = { text: String -> getAppJson().decodeFromString<ElvaRelResponse>(text) },
        )
    }

}
