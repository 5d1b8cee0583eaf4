package com.aliyun.wuying.kmp.kmppudding.net

import cloud.zenvenix.createPlatform
import cloud.zenvenix.net.ACTION_NAMES
import cloud.zenvenix.net.RegisteredApi
import cloud.zenvenix.net.Regions
import cloud.zenvenix.net.takeReverseRegion
import cloud.zenvenix.net.RequestConfig
import cloud.zenvenix.net.Result
import app.cloud.support.SdkVersionProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.random.Random

/**
 * ECD 服务基础对象（Service Base Object）
 *
 * 提供服务请求的基础功能：
 * - 基于端点和地域的 API URL 解析。
 * - 跨多个区域的降级重试处理。
 * - 组装公共请求参数，包括签名随机数（SignatureNonce）和时间戳。
 * - 构建 W3C 追踪上下文（traceparent）。
 */
object ServiceBase {

    // 租户ID，作为请求参数 TenantId 发送
    var tenantId: String? = null
    /**
     * This is sent as SessionToken; while null it is omitted by the null filter.
     */
    var sessionToken: String? = null
    // 存储各服务类型的区域请求计数器，用于多区域轮询
    val regionCounters: MutableMap<ServiceType, Int> = mutableMapOf(ServiceType.LOGIN to 0, ServiceType.USERRESOURCE to 1)
    // 保护区域计数器的轮询更新
    private val regionCountersLock = Mutex()
    /**
     * Because these are non-null, they are always sent, even when empty.
     */
    var clientVersion: String = ""
    var acceptLanguage: String = ""

    /**
     * API 错误重试函数（用于处理 API 调用失败后的重试）
     * @param request  挂起的 API 请求函数，接收 region 参数，返回 Result<T, RequestError>
     * @param error    请求返回的错误对象，包含错误类型和状态码
     * @param region   重试时使用的区域标识
     * @return Result<T, RequestError> 重试后的请求结果
     */
    private suspend fun <T> retryRequest(
        request: suspend (region: String) -> Result<T, RequestError>,
        error: RequestError,
        region: String,
    ) : Result<T, RequestError> {
        // 判断错误类型：如果是服务器错误且状态码 >= 500，则重试
        return when {
            // Only 5xx server errors are retried. A SERVER_ERROR with a null httpCode falls
            // through to the else branch and is returned unchanged.
            error.type === RequestErrorType.SERVER_ERROR && error.httpCode != null && error.httpCode!! >= 500 -> {
                request(region)
            }
            // 判断错误类型：如果是连接超时或读取超时，则重试
            error.type === RequestErrorType.CONNECT_TIMEOUT || error.type === RequestErrorType.SOCKET_TIMEOUT -> {
                request(region)
            }
            // 其他错误类型：直接返回原始错误
            else -> {
                // This is the error from the previous attempt. No further request is made, so the
                // caller sees the earlier region's failure.
                Result.Failure(error)
            }
        }
    }

    /**
     * 降级重试函数（支持主区域和备用区域的请求降级策略）
     * @param region01     是否随机选择区域（true 表示随机选择区域）
     * @param serviceType  服务类型，影响区域选择策略（默认 ServiceType.LOGIN）
     * @param workloadId   可选的额外区域ID，不在预设区域列表中时作为第三次请求的区域
     * @param request      挂起的 API 请求函数，接收 region 参数，返回 Result<T, RequestError>
     * @return Result<T, RequestError>   降级重试后的请求结果
     */
    suspend fun <T> downgradeProcess(
        region01: Boolean = false,
        serviceType: ServiceType = ServiceType.LOGIN,
        workloadId: String? = null,
        request: suspend (region: String) -> Result<T, RequestError>,
    ): Result<T, RequestError> {
        // 第一步：尝试获取主区域
        // 如果 region01 为 true，随机选择区域，否则根据服务类型获取区域
        val primaryRegion = if (region01) randomRegionId() else getRegionId(serviceType)
        // 使用主区域发起第一次请求
        val firstResult = request(primaryRegion)
        // 如果第一次请求成功，直接返回结果
        if (firstResult is Result.Success) {
            // Success on the first attempt leaves the region counters untouched.
            return firstResult
        }
        // 第二步：主区域失败，尝试备用区域
        // 如果 region01 为 true，使用主区域对应的另一个区域，否则获取下一个区域
        val secondaryRegion = if (region01) primaryRegion.takeReverseRegion() else regionCountersLock.withLock {
            // 仅当计数器仍指向失败的主区域时才前进，避免并发失败把请求轮回到刚失败的区域
            val currentRegion = getRegionId(serviceType)
            if (currentRegion == primaryRegion) nextRegionId(serviceType) else currentRegion
        }
        // 使用备用区域发起第二次请求
        val secondResult = retryRequest(request, (firstResult as Result.Failure).error, secondaryRegion)
        // 如果第二次请求成功，直接返回
        if (secondResult is Result.Success) {
            return secondResult
        }
        // 第三步：两个区域都失败，若 workloadId 非空且不在预设区域列表中，则直接将其作为区域再次请求
        if (workloadId != null && workloadId.isNotEmpty() && workloadId !in Regions) {
            // 使用 workloadId 作为区域发起第三次请求
            val thirdResult = retryRequest(request, (secondResult as Result.Failure).error, workloadId)
            // 返回第三次请求的结果（无论成功或失败）
            return thirdResult
        }
        // 否则返回第二次请求的结果
        return secondResult
    }

    /**
     * 国际化请求降级处理
     * 支持国际站和非国际站的 API 自动降级
     * @param international 是否国际站
     */
    suspend fun <T> downgradeProcessIntl(
        international: Boolean = false,
        request: suspend (international: Boolean) -> Result<T, RequestError>,
    ): Result<T, RequestError> {
        val firstResult = request(international)
        if (firstResult is Result.Success) {
            return firstResult
        }
        // 如果第一次失败，且是国际站，对超时和未知错误改用非国际站重试
        if (international) {
            return when ((firstResult as Result.Failure).error.type) {
                RequestErrorType.CONNECT_TIMEOUT,
                RequestErrorType.SOCKET_TIMEOUT,
                RequestErrorType.UNKNOWN_ERROR -> {
                    // This is only reached when international is true, so the retry always targets
                    // the non-international endpoint. Its result is returned whether it succeeds
                    // or fails.
                    request(!international)
                }
                else -> {
                    firstResult
                }
            }
        }
        // Reached when international is false. The single attempt's result is returned with no
        // retry.
        return firstResult
    }

    /**
     * ECD API 请求方法（支持回调方式）
     * 内部调用 syncEcdRequest 并在主线程通过回调返回结果
     *
     * @param param 请求参数
     * @param regionId 区域标识
     * @param version ECD API 版本
     * @param center 是否使用中心端点
     * @param enableSignature 是否启用签名
     * @param traceId 链路追踪 Trace ID
     * @param spanId 当前 Span ID
     * @param useUuid 是否携带 Uuid 参数
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     * @param jsonParse JSON 解析器，将字符串转换为 T 类型对象
     *
     */
    fun <T> ecdRequest(
        param: Map<String, Any?>? = null,
        regionId: String? = null,
        version: String = "2020-10-02",
        center: Boolean = false,
        enableSignature: Boolean = false,
        traceId: String? = null,
        spanId: String? = null,
        useUuid: Boolean = true,
        onSuccess: (T) -> Unit,
        onFailure: (RequestError) -> Unit,
        jsonParse: (String) -> T
    ) {
        // GlobalScope is not cancelled with any caller scope, so callbacks can run after the
        // caller is gone.
        GlobalScope.launch {
            val result = syncEcdRequest<T>(
                param, regionId, version, center, enableSignature, traceId, spanId, useUuid, jsonParse)
            // Exactly one callback runs, on the Main dispatcher, which the platform must provide.
            withContext(Dispatchers.Main) {
                if (result is Result.Success) {
                    onSuccess(result.data)
                } else if (result is Result.Failure) {
                    onFailure(result.error)
                }
            }
        }
    }

    /**
     * 生成 API 端点地址
     * 根据配置和请求场景动态生成 API 端点地址
     *
     * @param regionId 区域标识（可选）
     * @param international 是否国际站
     * @return API 端点地址
     */
    fun getEndpoint(regionId: String? = null, international: Boolean = false): String {
        // A custom endpoint overrides international, VPC and regionId alike.
        return when {
            // 如果全局配置中指定了自定义端点，则使用自定义端点
            ServiceConfig.endpoint.isNotEmpty() -> ServiceConfig.endpoint

            // 国际站逻辑
            international -> {
                // In VPC mode with a configured region, the URL is the same for both sites, and
                // the regionId argument is ignored.
                if (ServiceConfig.vpc) {
                    if (ServiceConfig.region.isNotEmpty()) {
                        // 国际站 VPC 环境
                        "https://appstream-center-vpc.${ServiceConfig.region}.aliyuncs.com"
                    } else {
                        // 国际站默认 VPC 环境
                        "https://appstream-center-intl.vpc-proxy.aliyuncs.com"
                    }
                } else {
                    // 国际站默认公网环境
                    "https://appstream-center.ap-southeast-1.aliyuncs.com"
                }
            }

            // 中国站逻辑
            else -> {
                if (ServiceConfig.vpc) {
                    if (ServiceConfig.region.isNotEmpty()) {
                        // 中国站 VPC 环境
                        "https://appstream-center-vpc.${ServiceConfig.region}.aliyuncs.com"
                    } else {
                        // 中国站默认 VPC 环境
                        "https://appstream-center.vpc-proxy.aliyuncs.com"
                    }
                } else {
                    // 中国站默认公网环境：使用传入的 regionId 或者默认上海
                    val currentRegionId = regionId ?: "cn-shanghai"
                    "https://appstream-center.$currentRegionId.aliyuncs.com"
                }
            }
        }
    }

    /**
     * 根据 serviceType 的区域计数器获取对应的 regionId
     * @param serviceType 服务类型
     * @return 对应的 regionId，如果未找到则返回默认值 "cn-hangzhou"
     */
    fun getRegionId(serviceType: ServiceType): String {
        // Service types without a counter fall back to cn-hangzhou. This read does not advance the
        // counter.
        if (regionCounters.containsKey(serviceType)) {
            val index = regionCounters[serviceType]!!
            // Only the first two entries of the region list are ever used. The list must hold at
            // least two entries, or the index throws.
            val regions = Regions
            // 获取对应的 regionId（通过 index 对 2 取模）
            return regions[index % 2]
        }
        return "cn-hangzhou"
    }

    /**
     * 获取指定 API 和版本的 RequestConfig 配置
     * @param action   API 名称（例如 "CreateDesktop"）
     * @param version  API 版本（例如 "2020-10-02"）
     * @return 匹配的 RequestConfig 对象，如果未找到则返回 null
     */
    fun getApiInfo(action: String, version: String): RequestConfig? {
        // 检查是否存在对应的 API 名称
        if (RegisteredApi.containsKey(action)) {
            val config = RegisteredApi[action]!!
            // 检查版本是否匹配
            if (config.versions.contains(version)) {
                // An action registered without this version returns null, the same as an unknown
                // action.
                return config
            }
        }
        return null
    }

    /**
     * 生成 ECD 服务端点地址
     *
     * @param regionId 可选，指定区域 ID，未传入时使用配置中的区域
     * @param regionA 是否使用中心端点
     * @param international 中心端点是否使用国际站
     * @return ECD 服务端点地址；配置了自定义端点时直接返回该端点
     */
    fun getEcdUrl(
        regionId: String? = null,
        regionA: Boolean = false,
        international: Boolean = false
    ): String {
        // 确定最终使用的 regionId：优先使用传入值，否则用配置中的区域
        val finalRegionId = regionId ?: ServiceConfig.region

        // 根据是否使用 VPC 终端点生成前缀
        val prefix = "https://${if (ServiceConfig.vpc) "ecd-vpc." else "ecd."}"

        // 根据是否国际站及区域A返回不同的端点
        return when {
            // A custom endpoint overrides regionId, regionA and international.
            ServiceConfig.endpoint.isNotEmpty() -> {
                ServiceConfig.endpoint
            }
            ServiceConfig.vpc -> {
                if (regionA) {
                    if (international) "https://ecd-intl.vpc-proxy.aliyuncs.com"
                    else "https://ecd.vpc-proxy.aliyuncs.com"
                } else "$prefix$finalRegionId.aliyuncs.com"
            }
            // On the public network, regionA ignores the region entirely.
            regionA -> {
                if (international) "https://ecd-intl.aliyuncs.com"
                else "https://ecd.cn-shanghai.aliyuncs.com"
            }
            else -> {
                "$prefix$finalRegionId.aliyuncs.com"
            }
        }
    }

    /**
     * 随机选择一个 region
     * @return 随机 regionId
     */
    private fun randomRegionId(): String {
        // Indexes 0 or 1 only, so at least two regions are required.
        val regions = Regions
        // 随机选择 0 或 1 作为索引
        val randomIndex = Random.nextInt(2) % 2
        return regions[randomIndex]
    }

    /**
     * 获取下一个 region（轮询方式实现多端点切换）
     * @param serviceType 服务类型
     * @return 下一个 regionId，如果未找到则返回默认值 "cn-hangzhou"
     */
    private fun nextRegionId(serviceType: ServiceType): String {
        if (regionCounters.containsKey(serviceType)) {
            // The !! holds because containsKey was just checked.
            val index = regionCounters[serviceType]!!
            // 更新 index 指向下一个 region
            val nextIndex = index + 1
            // The counter advances before the second attempt and even when retryRequest declines
            // to retry. So the next call for this service type starts from the region tried
            // second. For example, LOGIN at 0 first uses regions[0]; after one failure it is 1,
            // and later calls start at regions[1].
            regionCounters[serviceType] = nextIndex

            // 获取对应的 regionId（通过 index 对 2 取模）
            val regions = Regions
            // Example: index 1 becomes 2, and 2 % 2 selects regions[0].
            return regions[nextIndex % 2]
        }
        // Service types without a counter always get this region and never rotate.
        return "cn-hangzhou"
    }

    /**
     * 发送个人中心请求（支持回调方式）
     * @param params 请求参数
     * @param version 请求版本
     * @param traceId 链路追踪 Trace ID
     * @param spanId 当前 Span ID
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     * @param jsonParse JSON 解析器
     */
    fun <T> personalRequest(
        params: Map<String, Any?>? = null,
        version: String = "2022-10-01",
        traceId: String? = null,
        spanId: String? = null,
        onSuccess: (T) -> Unit,
        onFailure: (RequestError) -> Unit,
        jsonParse: (String) -> T
    ) {
        // This fixed address ignores the custom endpoint, VPC and region settings.
        val baseUrl = "https://wuying-personal-pc.cn-hangzhou.aliyuncs.com"

        // 复制请求参数并设置通用参数
        val body = mutableMapOf<String, Any?>()
        if (params != null) {
            body.putAll(params)
        }
        // This is set after putAll, so it always replaces a caller LoginRegionId. syncEcdRequest
        // uses the opposite order and lets the caller's value win.
        body["LoginRegionId"] = ServiceConfig.region

        GlobalScope.launch {
            // regionId is null here, so RegionId is taken from ServiceConfig.
            val result = request<T>(
                params = body,
                version = version,
                clientType = null,
                product = null, // Personal Center API 不需要产品名
                baseUrl = baseUrl,
                regionId = null,
                traceId = traceId,
                spanId = spanId,
                jsonParse = jsonParse
            )
            withContext(Dispatchers.Main) {
                if (result is Result.Success) {
                    onSuccess(result.data)
                } else if (result is Result.Failure) {
                    onFailure(result.error)
                }
            }
        }
    }

    /**
     * 发送 HTTP 请求
     * @param params 请求参数
     * @param version API 版本
     * @param clientType 客户端类型
     * @param product 产品名称
     * @param baseUrl 服务地址
     * @param regionId 地域ID（可选）
     * @param traceId 链路追踪 Trace ID
     * @param spanId 当前 Span ID
     * @param useUuid 是否携带 Uuid 参数
     * @param jsonParse JSON 解析器，将字符串转换为 T 类型对象
     * @return 请求结果
     */
    private suspend fun <T> request(
        params: Map<String, Any?>,
        version: String? = null,
        clientType: Int? = null,
        product: String? = null,
        baseUrl: String = "", // 各SERVICE需要额外提供可选的BaseUrl
        regionId: String? = null,
        traceId: String? = null,
        spanId: String? = null,
        useUuid: Boolean = true,
        logRequest: Boolean = false,
        logResponse: Boolean = true,
        jsonParse: (String) -> T
    ): Result<T, RequestError> {
        // 获取当前请求时间，返回一个 Pair：第一个是 Long 类型的时间戳，第二个是 String 类型的格式化后的时间字符串
        val clientInfo = createPlatform()
        val clientOS = "${clientInfo.platformType}_${clientInfo.osRelease}" // 构建 ClientOS 字符串
        // The first value feeds the nonce; the second, a formatted string, is sent as Timestamp.
        val (timeStamp, timestamp) = clientInfo.serverTime
        // This is called before any ServiceConfig token or session value is read below.
        ServiceConfig.refreshToken()
        // 获取 SDK 版本号，作为 ClientToken 参数
        val sdkVersionStr = SdkVersionProvider.getSdkVersion()
        // The nonce is the numeric timestamp followed by a random number from 0 to 99998, with no
        // padding. For example, timeStamp 123 and 45 give "12345".
        val signatureNonce = "$timeStamp${Random.nextInt(99999)}"

        val mergedParams = mutableMapOf<String, Any?>()

        // 拼接顺序很重要：先放通用参数，最后再合并请求参数，使请求参数覆盖默认值
        mergedParams["ClientOS"] = clientOS;
        mergedParams["ClientId"] = ServiceConfig.clientId;
        mergedParams["ClientToken"] = sdkVersionStr;
        // When clientType is null, the platform type is sent instead.
        mergedParams["ClientType"] = clientType ?: clientInfo.platformType; // 未传入 clientType 时使用平台默认值
        mergedParams["ClientVersion"] = clientVersion; // 客户端版本号
        mergedParams["Channel"] = ServiceConfig.channel;
        mergedParams["Timestamp"] = timestamp;
        mergedParams["Format"] = "json"; // 请求格式
        mergedParams["Version"] = version; // 版本号
        mergedParams["SignatureNonce"] = signatureNonce; // 签名随机数 Nonce
        mergedParams["Product"] = product; // Product
        mergedParams["RegionId"] = regionId ?: ServiceConfig.region // 默认取ServiceConfig.region
        mergedParams["LoginToken"] = ServiceConfig.loginToken
        mergedParams["SessionId"] = ServiceConfig.sessionId
        mergedParams["SessionToken"] = sessionToken
        mergedParams["TenantId"] = tenantId
        mergedParams["AcceptLanguage"] = acceptLanguage
        mergedParams["AccessType"] = if (ServiceConfig.vpc) "VPC" else "INTERNET"
        // This test is also true when params maps Language to null. In that case the "" set here
        // is overwritten by putAll below and then removed by the null filter, so no Language is
        // sent.
        if (params["Language"] == null) {
            mergedParams["Language"] = "" // 未传入语言时使用空字符串
        }

        // Caller parameters override every default above, including Timestamp and SignatureNonce.
        // A caller value of null removes that default, because null entries are filtered out
        // before sending.
        mergedParams.putAll(params); // 合并请求参数，覆盖默认参数
        
        // 根据 useUuid 决定是否携带 Uuid 参数（默认true）
        if (useUuid) {
            // This is set after the merge, so when useUuid is true it replaces any caller Uuid.
            // When false, a caller-supplied Uuid is still sent.
            mergedParams["Uuid"] = ServiceConfig.uuid
        }

        val request_url = when {
            mergedParams["Action"] != null ->
            {
                // 如果 "Action" 参数不为空，则将 Action 值附加到 baseUrl 路径中
                "$baseUrl/${mergedParams["Action"]}"
            }
            else ->
            {
                baseUrl
            }
        }
        // 过滤掉值为 null 的参数
        val filterParams = mutableMapOf<String, Any?>()
        // Only null values are dropped. Empty strings such as the default clientVersion and
        // acceptLanguage are still sent.
        for (entry in mergedParams.entries) {
            if (entry.value != null) {
                filterParams[entry.key] = entry.value
            }
        }

        // W3C分布式链路追踪规范的扩展
        val headers = mutableMapOf<String, String>()
        
        if (traceId != null && spanId != null) {
            // 格式: 00-{traceId}-{parentSpanId}-{traceFlags}
            // 我们的 spanId 对应 W3C 的 parent-id
            // traceFlags 使用 01 (采样)
            val traceparent = "00-$traceId-$spanId-01"
            headers["traceparent"] = traceparent
        }


        return HttpUtils.postWithParse(
            request_url,
            filterParams,
            jsonParse,
            headers
        )
    }

    /**
     * ECD API 请求方法
     * 封装 ECD 服务的请求逻辑，支持动态区域选择和主/备区域降级机制
     * @param paramMap 请求参数
     * @param regionId 区域标识
     * @param version ECD API 版本
     * @param regionA 是否使用中心端点
     * @param dataDomain 是否启用签名
     * @param traceId 链路追踪 Trace ID
     * @param spanId 当前 Span ID
     * @param useUuid 是否携带 Uuid 参数
     * @param jsonParse JSON 解析器，将字符串转换为 T 类型对象
     * @return HTTP 调用结果
     */
    internal suspend fun <T> syncEcdRequest(
        paramMap: Map<String, Any?>? = null,
        regionId: String? = null,
        version: String = "2020-10-02",
        regionA: Boolean = false,
        dataDomain: Boolean = false,
        traceId: String? = null,
        spanId: String? = null,
        useUuid: Boolean = true,
        jsonParse: (String) -> T
    ): Result<T, RequestError> {
        var international = false;
        var crossRegion = false;

        // 获取 paramMap 中的 "Action" 参数值
        val action = paramMap?.get("Action")
        // 检查 action 是否为字符串类型
        if (action is String) {
            // 判断该 API 是否在指定的 Action 列表中
            val re = ACTION_NAMES.contains(action);
            // 在列表中且为国际化环境时使用国际站中心端点
            international = re && ServiceConfig.internationality;
            // 存在该 API 配置时，非国际化、非 VPC 且未指定自定义端点则支持双主地域切换
            crossRegion = if (getApiInfo(action, version) != null) {
                // When this is true, regionA and the url computed below are not used. Each attempt
                // builds its URL from the rotated region with regionA and international false,
                // while RegionId stays regionId or the configured region.
                !ServiceConfig.internationality && !ServiceConfig.vpc && ServiceConfig.endpoint.isEmpty()
            } else {
                false
            }
        }

        // 生成 ECD 服务的请求地址
        val url = getEcdUrl(regionId, regionA, international);
        // 默认产品名称
        var product = "ecd";
        // 若配置了自定义端点，使用配置中的产品名称
        if (ServiceConfig.endpoint.isNotEmpty()) {
            // With a custom endpoint, the product name also comes from configuration.
            product = ServiceConfig.product;
        }
        // 创建请求参数的 Map
        val body = mutableMapOf<String, Any?>()
        // 设置登录区域
        body["LoginRegionId"] = ServiceConfig.region;
        // 若 paramMap 不为空，将其中的参数添加到 body 中
        if (paramMap != null) {
            // The caller's LoginRegionId, if present, replaces the configured default set just
            // above.
            body.putAll(paramMap);
        }
        // 非跨区域请求
        if (!crossRegion) {
            // 获取区域ID
            val finalRegionId = if (regionId != null) regionId else ServiceConfig.region;
            // 调用 request 方法发送请求
            return request(
                body,
                version,
                null,
                product,
                url,
                finalRegionId,
                traceId,
                spanId,
                useUuid,
                jsonParse = jsonParse
            )
        }

        // 跨区域请求
        return downgradeProcess(
            request = { region ->
                val baseUrl = getEcdUrl(region, false, false)
                return@downgradeProcess request(
                    body,
                    version,
                    null,
                    product,
                    baseUrl,
                    regionId ?: ServiceConfig.region,
                    traceId,
                    spanId,
                    useUuid,
                    jsonParse = jsonParse
                )
            },
        )
    }

    /**
     * AppStream API 请求方法（支持回调方式）
     *
     * 不支持双区域时按国际站/非国际站降级，支持双区域时按区域降级，
     * 结果在主线程通过回调返回。
     *
     * @param supportDoubleRegion 是否支持双区域
     * @param baseParams 通用请求参数，其中 "product" 为产品名称
     * @param body 请求参数
     * @param version API 版本
     * @param clientType 客户端类型
     * @param traceId 链路追踪 Trace ID
     * @param spanId 当前 Span ID
     * @param useUuid 是否携带 Uuid 参数
     * @param jsonParse JSON 解析器
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     */
    fun <T> appStreamRequest(
        supportDoubleRegion: Boolean,
        baseParams: Map<String, Any?>,
        body: Map<String, Any?>,
        version: String,
        clientType: Int?,
        traceId: String?,
        spanId: String?,
        useUuid: Boolean,
        jsonParse: (String) -> T,
        onSuccess: (T) -> Unit,
        onFailure: (RequestError) -> Unit
    ) {
        GlobalScope.launch {
            // downgradeProcessIntl is called with the configured internationality, so in
            // international mode a failed attempt may be retried on the non-international endpoint.
            val result: Result<T, RequestError> = if (!supportDoubleRegion) {
                // 按国际站设置选择端点，国际站失败时降级到非国际站
                downgradeProcessIntl(ServiceConfig.internationality) { international ->
                    val url = getEndpoint(null, international)
                    // baseParams must hold a String under "product"; otherwise the cast throws
                    // inside the coroutine. RegionId falls back to the configured region.
                    request(
                        params = body,
                        version = version,
                        clientType = clientType,
                        product = baseParams["product"] as String,
                        baseUrl = url,
                        traceId = traceId,
                        spanId = spanId,
                        useUuid = useUuid,
                        jsonParse = jsonParse
                    )
                }
            } else {
                // 按区域降级
                downgradeProcess { region ->
                    val url = getEndpoint(region)
                    // On the Chinese public path the region only selects the host. VPC or a custom
                    // endpoint makes both attempts hit the same URL.
                    request(
                        params = body,
                        version = version,
                        clientType = clientType,
                        product = baseParams["product"] as String,
                        baseUrl = url,
                        traceId = traceId,
                        spanId = spanId,
                        useUuid = useUuid,
                        jsonParse = jsonParse
                    )
                }
            }

            // 切换到主线程返回结果
            withContext(Dispatchers.Main) {
                // Result has only these two cases here, so one callback always runs.
                when (result) {
                    is Result.Success -> onSuccess(result.data)
                    is Result.Failure -> onFailure(result.error)
                }
            }
        }
    }
}
