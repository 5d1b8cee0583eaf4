package com.aliyun.wuying.kmp.kmppudding.intl

import cloud.zenvenix.createPlatform
import app.locale.strings.getMessages
import app.locale.strings.StringTable
import app.cloud.support.ConfigRegistry
import app.cloud.support.KmpLog

/**
 * A class that provides message localization functionality for Android
 */
object Intl {
    @JvmStatic fun getInstance(): Intl = this

    private var messages: Map<String, String>? = null
    private var currentLanguage: String? = null

    fun reset() {
        messages = null
        currentLanguage = null
    }

    /**
     * Loads the messages for the given language and passes the language on to NetLocalization
     * @param language The language locale to load
     */
    fun load(language: String) {
        val parsedLanguage = parseLanguage(language)
        if (currentLanguage == parsedLanguage) {
            KmpLog.debug("[Intl] load ignore, previous language: $currentLanguage, new language: $language, parsed: $parsedLanguage")
            return
        }
        KmpLog.debug("[Intl] load success, previous language: $currentLanguage, new language: $language, parsed: $parsedLanguage")

        // Update current language marker
        currentLanguage = parsedLanguage

        loadMessages(parsedLanguage)

        // Set the NetLocalization value
        NetLocalization.setLanguageTag(language)
    }

    private fun loadMessages(parsedLanguage: String) {
        messages = when (parsedLanguage) {
            "zh-CN" -> getMessages()
            "en-US" -> StringTable.getStringTable()
            else -> getMessages() // default to zh-CN
        }
    }

    private fun parseLanguage(language: String): String {
        return when {
            language == "zh-CN" || language == "zh" || language.contains("-zh") -> "zh-CN"
            language == "en-US" || language == "en" || language.contains("-en") -> "en-US"
            else -> "zh-CN" // default
        }
    }

    fun getString(key: String, vararg args: String): String = getLocalized(key, *args)

    fun getLocalized(key: String, vararg args: String): String {
        val localMessages = messages ?: return key
        val value = localMessages[key] ?: return key
        return format(value, *args)
    }

    private fun format(value: String, vararg args: String): String {
        val replacementIterator = args.iterator()
        return value.replace("%s".toRegex()) { _ ->
            // Each %s takes the next argument; extra placeholders stay as they are
            if (replacementIterator.hasNext()) replacementIterator.next() else "%s"
        }
    }

    /**
     * Gets the preferred language from the secure store, falling back to the
     * platform's system language when none is stored.
     *
     * @return The preferred language locale
     */
    fun getPreferredLanguage(): String {
        val secure = ConfigRegistry.secure
        var languageCode: String?
        if (secure == null) {
            KmpLog.warn("[Intl] getPreferredLanguage secure is null")
            languageCode = null
        } else {
            languageCode = secure.process("language_code")
            KmpLog.warn("[Intl] getPreferredLanguage languageCode is $languageCode")
        }
        if (languageCode.isNullOrEmpty()) {
            languageCode = createPlatform().systemLanguage
            KmpLog.warn("[Intl] getPreferredLanguage system languageCode is $languageCode")
        }
        return languageCode
    }

    fun reload() {
        load(getPreferredLanguage())
    }

}
