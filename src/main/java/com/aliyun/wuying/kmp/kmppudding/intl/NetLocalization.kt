/*
 * Keeps one in-memory translation table for the current language: setLanguageTag maps a tag to
 * zh_CN or en_US, and loadNetLanguage reloads only when that language changes or the table is
 * empty. A load first reads a JSON cache file under the platform cache path. Only if that fails
 * does it start a network fetch on the default dispatcher, whose merged result is stored from a
 * Main-dispatcher callback. translate then looks up a group-prefixed key and fills %s placeholders
 * in order.
 */
package com.aliyun.wuying.kmp.kmppudding.intl

import cloud.zenvenix.createPlatform
import app.cloud.support.KmpLog
import cloud.zenvenix.net.Result
import com.aliyun.wuying.kmp.kmppudding.net.RequestError
import com.aliyun.wuying.kmp.kmppudding.net.getAppJson
import com.aliyun.wuying.kmp.kmppudding.net.service.localization.LocalizationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/**
 * 网络本地化辅助工具，优先从文件缓存读取翻译，缺失时调用网络接口获取
 * 异步加载，支持取消与主线程回调
 */
internal object NetLocalization {

    /**
     * Set right after loadLanguage returns, so it can already match while the network fetch for
     * that language is still pending.
     */
    private var currentLanguage: String? = null

    /**
     * 内存缓存，存储已加载的翻译数据
     */
    private var translations: Map<String, String>? = null

    /**
     * 当前加载任务，用于取消操作
     */
    private var loadJob: Job? = null

    /**
     * 协程作用域，使用 SupervisorJob 保证单个任务失败不影响其他任务
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * 生成翻译键名并查找翻译
     * 键的格式: [group-]key，group 各项以 "-" 连接
     *
     * @param key 翻译键
     * @param group 分组
     * @return 翻译文本，不存在时返回 null
     */
    private fun getTranslation(key: String, group: List<String>?): String? {
        // Example: group ["a","b"] with key "x" gives "a-b-x"; an empty group list joins to "" and
        // gives "-x", not "x".
        val g = group?.joinToString("-")
        val translationKey = if (g != null) "$g-$key" else key
        return translations?.get(translationKey)
    }

    /**
     * 生成缓存文件的相对路径
     */
    private fun getFileCache(language: String): String {
        // Relative to the platform cache path; readCacheFile joins the two.
        return "translation/language_from_net_${language}.json"
    }

    /**
     * 从缓存文件读取翻译数据
     */
    private fun readCacheFile(language: String): Map<String, String>? {
        val cachePath = createPlatform().cachePath

        // With no cache path the result is null, which makes loadLanguage go to the network.
        if (cachePath == null) {
            KmpLog.warn("[NetLocalization] getFileFromCache cachePath is null")
            return null
        }

        // 构建缓存文件路径
        val fileName = getFileCache(language)
        val filePath = cachePath.toPath() / fileName

        KmpLog.debug("[NetLocalization] getFileFromCache filePath: $filePath")

        // 使用 okio 读取文件并反序列化 JSON
        return try {
            // A missing file or invalid JSON throws here or in decoding, is caught below, and
            // yields null, so the network is tried.
            val bufferedSource = FileSystem.SYSTEM.source(filePath).buffer()
            val jsonContent = try {
                bufferedSource.readUtf8()
            } finally {
                // Closed in finally so the source is released even when reading fails.
                bufferedSource.close()
            }
            val map = getAppJson().decodeFromString<Map<String, String>>(jsonContent)
            KmpLog.debug("[NetLocalization] getFileFromCache success: loaded ${map.size} entries")
            map
        } catch (e: Exception) {
            KmpLog.warn("[NetLocalization] getFileFromCache error: ${e.message}")
            null
        }
    }

    /**
     * 从网络加载翻译数据的辅助方法
     *
     * @param language 语言代码
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     */
    private fun loadFromNet(
        language: String,
        onSuccess: (Map<String, String>) -> Unit,
        onFailure: (RequestError) -> Unit
    ) {
        // Cancels the earlier request so its callback cannot replace the table with another
        // language's data.
        loadJob?.cancel()
        loadJob = scope.launch {
            val result = LocalizationService.getErrorTranslations(language)
            // Both callbacks run on the Main dispatcher, so translations is written from there.
            withContext(Dispatchers.Main) {
                when (result) {
                    is Result.Success -> {
                        val translations = mutableMapOf<String, String>()
                        translations.putAll(result.data.translations.orEmpty())
                        // Added after translations, so a key present in both maps keeps the
                        // fallback value.
                        translations.putAll(result.data.fallbacks.orEmpty())
                        KmpLog.debug("[NetLocalization] getFileFromNet success: ${translations.size}")
                        onSuccess(translations.toMap())
                    }

                    is Result.Failure -> {
                        KmpLog.warn("[NetLocalization] getFileFromNet error: ${result.error}")
                        onFailure(result.error)
                    }
                }
            }
        }
    }

    /**
     * 翻译并填充 %s 占位符
     *
     * @param key 翻译键
     * @param group 分组
     * @param args 占位符参数，按顺序替换 %s
     * @return 翻译后的文本，key 不存在时返回 null
     */
    fun translateWithArgs(key: String?, group: List<String>?, args: List<String>?): String? {
        // Returns null until some load has filled the table, including while a network fetch is in
        // flight.
        if (key == null || translations == null) {
            return null
        }

        val codeMsg = getTranslation(key, group) ?: return null

        // 如果有参数，替换 %s 占位符
        return if (args != null) {
            // Example: "Hi %s, %s" with ["A"] gives "Hi A, %s"; leftover placeholders stay as they
            // are.
            fillPlaceholders(codeMsg, args)
        } else {
            codeMsg
        }
    }

    /**
     * 翻译
     *
     * @param key 翻译键
     * @param group 分组
     * @param args 占位符参数数组，按顺序替换 %s
     * @return 翻译后的文本，key 不存在时返回 null
     */
    fun translate(key: String?, group: List<String>?, args: List<String>?): String? {
        return translateWithArgs(key, group, args)
    }

    /** 初始化语言配置 */
    fun setLanguageTag(languageTag: String) {
        val finalLanguage = resolveLocale(languageTag)
        loadNetLanguage(finalLanguage)
    }

    private fun loadLanguage(language: String) {
        // Cancels any pending network load before the cache read, so an older fetch cannot
        // overwrite the table just read.
        loadJob?.cancel()
        // 优先从本地文件缓存读取
        translations = readCacheFile(language)

        // 本地文件缓存失败，则从网络获取
        if (translations == null) {
            // Failures are dropped and translations stays null, so a later call with the same
            // language retries through the isNullOrEmpty branch.
            loadFromNet(language, { map -> translations = map }, { error -> })
        }
    }

    private fun loadNetLanguage(language: String) {
        try {
            // 如果语言有变化，重新初始化
            if (currentLanguage != language) {
                // If this throws, currentLanguage keeps its old value, so the same tag triggers a
                // reload next time.
                loadLanguage(language)

                // 更新当前语言
                currentLanguage = language
            } else if (translations.isNullOrEmpty()) {
                // 语言相同但数据未加载，重新初始化
                loadLanguage(language)
            }
        } catch (e: Exception) {
            KmpLog.warn("[NetLocalization] loadNetLanguage exception: ${e.message}")
        }
    }


    /**
     * 简单的语言代码解析
     *
     * @param language 原始语言代码
     * @return 解析后的语言代码
     */
    private fun resolveLocale(language: String): String {
        return when {
            // Only exact "zh", "zh-CN", "en", "en-US" or tags containing "-zh" or "-en" are
            // recognised; for example "en-GB" and "zh-TW" both fall to the zh_CN default.
            language == "zh-CN" || language == "zh" || language.contains("-zh") -> "zh_CN"

            language == "en-US" || language == "en" || language.contains("-en") -> "en_US"

            else -> "zh_CN"
        }
    }

    /**
     * 填充 %s 占位符
     *
     * @param message 原始消息
     * @param args 占位符参数
     * @return 填充后的消息
     */
    private fun fillPlaceholders(message: String, args: List<String>): String {
        var result = message
        // Each argument replaces the first %s still present, matched as plain text rather than a
        // regex; extra arguments beyond the placeholder count change nothing.
        args.forEach { arg ->
            result = result.replaceFirst("%s", arg)
        }
        return result
    }
}
