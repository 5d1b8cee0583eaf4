/*
 * Builds flat JSON trace events and passes them to the registered EventTracer; both functions
 * return without doing anything when no tracer is set. Each event carries its name, subs, the
 * current presenter's resourceId and personal flag, and a fotaVersion, followed by any ext
 * entries.
 */
package app.cloud.support

import com.aliyun.wuying.kmp.kmppudding.net.ServiceConfig
import com.aliyun.wuying.kmp.kmppudding.presenter.CloudResourcePresenter
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun trackFunctionTrace(
    subs: String,
    success: Boolean,
    errorCode: String? = null,
    ext: Map<String, String>? = null,
) {
    val tracer = TracerRegistry.tracer ?: return
    val presenter = CloudResourcePresenter.instance
    val resource = presenter?.cloudResourceInfo
    val data = buildMap {
        put("event", "KmpFunctionTrace")
        put("subs", subs)
        put("status", success.toString())
        // The map allows null values, so a missing errorCode or resource field is encoded as a
        // JSON null rather than left out.
        put("reason", errorCode)
        put("resourceId", resource?.resourceId)
        put("personal", resource?.personal?.toString())
        // 优先使用票据中的版本号
        val fotaVersion =
            ServiceConfig.ticket?.fotaVersion ?: resource?.fotaVersion
        put("fotaVersion", fotaVersion)
        // ext entries are written last, so an ext key such as status or resourceId replaces the
        // computed value.
        ext?.forEach {
            put(it.key, it.value)
        }
    }
    tracer.trace(Json.encodeToString(data))
}

/**
 * Same shape as trackFunctionTrace but named UserPath, with no status or reason fields.
 */
fun trackUserPath(
    subs: String,
    ext: Map<String, String>? = null,
) {
    val tracer = TracerRegistry.tracer ?: return
    val presenter = CloudResourcePresenter.instance
    val resource = presenter?.cloudResourceInfo
    val data = buildMap {
        put("event", "UserPath")
        put("subs", subs)
        put("resourceId", resource?.resourceId)
        put("personal", resource?.personal?.toString())
        // 优先使用票据中的版本号
        val fotaVersion =
            ServiceConfig.ticket?.fotaVersion ?: resource?.fotaVersion
        put("fotaVersion", fotaVersion)
        ext?.forEach {
            put(it.key, it.value)
        }
    }
    tracer.trace(Json.encodeToString(data))
}
