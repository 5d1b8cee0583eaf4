/*
 * Sends form-encoded POST requests through one shared, lazily created HTTP client, and returns
 * every outcome as a Result instead of throwing. postWithParse builds form parameters from the
 * map, runs the request and reads the body as text. It then tries to decode a BaseResponse whose
 * request id, code and message feed the logs and errors. A status other than 200 gives a
 * SERVER_ERROR failure; otherwise the caller's parse function builds the value. Timeouts and other
 * exceptions map to their own RequestError types, while cancellation is rethrown. resetClient
 * drops the cached client, so the next request builds a new one from the current ServiceConfig.
 */
package com.aliyun.wuying.kmp.kmppudding.net

import cloud.zenvenix.net.BaseResponse
import cloud.zenvenix.net.Result
import app.cloud.support.KmpLog
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.builtins.nullable

internal object HttpUtils {

    /**
     * Stays null until the first request and again after resetClient.
     */
    var client: HttpClient? = null

    fun resetClient() {
        client = null
    }

    internal suspend fun <T> postWithParse(
        path: String,
        params: Map<String, Any?>,
        parse: (String) -> T,
        headers: Map<String, String>
    ): Result<T, RequestError> {
        // Used only in log lines; it is null when the map has no "Action" key.
        val action = params["Action"]
        return try {
            KmpLog.debug("[HTTP] REQUEST: start request, Path: $path, Action: $action")
            // The newly created client is stored, so later calls reuse it until resetClient.
            val httpClient = client ?: createHttpClient().also { client = it }
            val formParams = ParametersBuilder().apply {
                params.forEach {
                    // Each value is sent as its toString(), so a null value goes out as the text
                    // "null".
                    append(it.key, it.value.toString())
                }
            }.build()
            val statement: HttpStatement = httpClient.preparePost {
                setBody(FormDataContent(formParams))
                url(path)
                headers.forEach { header(it.key, it.value) }
            }
            val response = statement.execute()
            val resultStr = response.bodyAsText()
            // This decoding is best-effort: if the body is not matching JSON, the result is null,
            // and the code, requestId and message in logs and errors are null too.
            val baseResponse = try {
                getAppJson().decodeFromString(
                    BaseResponse.serializer().nullable,
                    resultStr
                )
            } catch (e: Exception) {
                KmpLog.warn("[HTTP] parse baseResponse error, $e")
                null
            }
            // Only exactly 200 counts as success; for example, 201 or 204 also yields a
            // SERVER_ERROR failure that carries that httpCode.
            if (response.status.value != HttpStatusCode.OK.value) {
                KmpLog.warn("[HTTP] RESPONSE FAILED, Path: $path, Action: $action, Code: ${baseResponse?.code}, RequestId: ${baseResponse?.requestId}, Message: ${baseResponse?.message}")
                return Result.Failure(
                    RequestError(
                        requestId = baseResponse?.requestId,
                        code = baseResponse?.code,
                        message = baseResponse?.message,
                        type = RequestErrorType.SERVER_ERROR,
                        httpCode = response.status.value
                    )
                )

            }
            // parse gets the raw body text, not the BaseResponse. Any Exception it throws becomes
            // PARSE_ERROR with code "JsonParseError", and the cause is kept in originException.
            try {
                val t = parse(resultStr)
                KmpLog.debug("[HTTP] RESPONSE SUCCESS, Path: $path, Action: $action, Code: ${baseResponse?.code}, RequestId: ${baseResponse?.requestId}")
                Result.Success(t)
            } catch (e: Exception) {
                KmpLog.warn("[HTTP] RESPONSE FAILED, Path: $path, Action: $action, Code: ${baseResponse?.code}, RequestId: ${baseResponse?.requestId}")
                Result.Failure(
                    RequestError(
                        requestId = baseResponse?.requestId,
                        code = "JsonParseError",
                        message = "解析json数据异常",
                        type = RequestErrorType.PARSE_ERROR,
                        httpCode = response.status.value,
                        originException = e
                    )
                )
            }
        } catch (e: ConnectTimeoutException) {
            // Raised when the connection cannot be set up in time, so no status or requestId is
            // available.
            KmpLog.warn("[HTTP] RESPONSE FAILED, ConnectTimeoutException, Path: $path, Action: $action, e: $e")
            Result.Failure(
                RequestError(
                    code = "ConnectTimeoutException",
                    message = "网络异常, ${e.message}",
                    type = RequestErrorType.CONNECT_TIMEOUT,
                    originException = e
                )
            )
        } catch (e: SocketTimeoutException) {
            // Raised when the socket times out after connecting.
            KmpLog.warn("[HTTP] RESPONSE FAILED, SocketTimeoutException, Path: $path, Action: $action, e: $e")
            Result.Failure(
                RequestError(
                    code = "SocketTimeoutException",
                    message = "网络异常, ${e.message}",
                    type = RequestErrorType.SOCKET_TIMEOUT,
                    originException = e
                )
            )
        } catch (e: CancellationException) {
            // A cancelled caller is no failure: the cancellation goes on to it.
            throw e
        } catch (e: Exception) {
            // Catches what remains, such as failures from createHttpClient or from reading the
            // body. type keeps its UNKNOWN_ERROR default and no httpCode is set.
            KmpLog.warn("[HTTP] RESPONSE FAILED, Unknown Error, Path: $path, Action: $action, e: $e")
            Result.Failure(
                RequestError(
                    code = "Unknown",
                    message = "未知异常, ${e.message}"
                )
            )
        }
    }

}
