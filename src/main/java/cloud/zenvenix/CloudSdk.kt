/*
 * Acts as the SDK's single entry point over shared registries. The setters install a tracer,
 * secure codec, logger override or config, and the has-functions report whether each one is
 * present. initialize configures the service and then reloads localized strings. dispose resets
 * Intl and ServiceConfig and clears every registry it touches, so the setters must run again
 * before the next use.
 */
package cloud.zenvenix

import com.aliyun.wuying.kmp.kmppudding.intl.Intl
import com.aliyun.wuying.kmp.kmppudding.net.ServiceConfig

import app.cloud.support.ConfigProvider
import app.cloud.support.ConfigRegistry
import app.cloud.support.EventTracer
import app.cloud.support.KmpLog
import app.cloud.support.Logger
import app.cloud.support.LoggerRegistry
import app.cloud.support.SecureCodec
import app.cloud.support.TracerRegistry

object CloudSdk {
    /**
     * Java callers see these four checks under their JvmName, not under the Kotlin function name.
     */
    @JvmName("isSecureEnabled") fun hasConfig() = ConfigRegistry.hasConfig()

    @JvmName("isLoggingEnabled") fun hasLogger() = LoggerRegistry.hasOverride()

    @JvmName("isDebugMode") fun hasSecure() = ConfigRegistry.hasSecure()

    @JvmName("isTracerEnabled") fun hasTracer() = TracerRegistry.hasTracer()

    fun dispose() {
        KmpLog.debug("dispose")
        Intl.reset()
        ServiceConfig.reset()
        LoggerRegistry.clearOverride()
        ConfigRegistry.clear()
        TracerRegistry.clear()
    }

    fun setTracer(tracer: EventTracer) { TracerRegistry.tracer = tracer }

    @JvmName("setSecureConfig") fun setSecure(secure: SecureCodec) { ConfigRegistry.secure = secure }

    fun setLogger(logger: Logger) = LoggerRegistry.setOverride(logger)

    fun setLanguage(language: String) = Intl.load(language)

    fun setConfig(config: ConfigProvider) { ConfigRegistry.config = config }

    /**
     * The result callback goes to ServiceConfig.init unchanged, and Intl.reload runs after init
     * returns.
     */
    fun initialize(ticket: String, isIntl: Boolean, isVpc: Boolean, onResult: (Boolean, String) -> Unit) {
        ServiceConfig.init(ticket = ticket, vpc = isVpc, internationality = isIntl, onResult = onResult)
        Intl.reload()
    }
}
