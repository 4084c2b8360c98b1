/*
 * Keeps in private preferences the largest time seen, so expiry never moves backward when the
 * clock is set back; init must run before effectiveNow.
 */
package com.ralleria.ventas.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 反系统调时：记录本机见过的最大时间，用它判断过期（时钟回拨也不会"复活"）。
 * 单调墙钟：允许时间前进，但永不倒退。
 */
object LicenseClock {
    private const val PREFS = "license_clock"
    private const val KEY_MAX_SEEN = "max_seen_ms"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** 有效"现在" = max(系统当前时刻, 见过的最大时刻)。调用即更新水位。 */
    fun effectiveNow(now: Long = System.currentTimeMillis()): Long {
        val maxSeen = prefs.getLong(KEY_MAX_SEEN, 0L)
        // E.g. stored 1000, now 900: nothing written, returns 1000.
        if (now > maxSeen) prefs.edit().putLong(KEY_MAX_SEEN, now).apply()
        return maxOf(now, maxSeen)
    }
}
