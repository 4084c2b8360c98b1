/*
 * Persists a language tag in private preferences and builds a Context configured with its locale.
 * wrap reads the tag on every call, so a tag stored by set applies only to Contexts wrapped
 * afterwards.
 */
package com.ralleria.ventas.data

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/**
 * 应用语言。存的是语言标签（传给 Locale.forLanguageTag）：
 *   ""      = 繁体中文（默认）
 *   "es"    = 西语
 *   "zh-CN" = 简体中文
 *
 * 用 wrap() 套一层带指定语言的 Context。
 */
object LangStore {
    private const val PREFS = "lang_prefs"
    private const val KEY_LANG = "lang"

    const val TRADITIONAL = ""          // 繁体中文（宽回退）
    const val SPANISH = "es"
    const val SIMPLIFIED = "zh-CN"

    fun current(context: Context): String =
        prefs(context).getString(KEY_LANG, TRADITIONAL) ?: TRADITIONAL

    fun set(context: Context, tag: String) {
        prefs(context).edit().putString(KEY_LANG, tag).apply()
    }

    /** 包一层指定语言的 Context，并设为默认 Locale */
    fun wrap(base: Context): Context {
        val tag = current(base)
        // An empty tag maps to Locale.TRADITIONAL_CHINESE, since forLanguageTag on an empty string
        // gives the root locale.
        val locale = if (tag.isEmpty()) Locale.TRADITIONAL_CHINESE
        else Locale.forLanguageTag(tag)
        // Also changes the process-wide default locale used by default formatting.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
