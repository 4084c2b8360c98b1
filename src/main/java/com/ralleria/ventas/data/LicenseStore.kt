/*
 * Saves one license's five fields in private preferences and reads them back; init must run before
 * load or save, and each save replaces the previous license.
 */
package com.ralleria.ventas.data

import android.content.Context
import android.content.SharedPreferences

/** 证书存储：公开码 + 公司标签 + 起止 + sig。 */
object LicenseStore {
    private const val PREFS = "ventas_license"
    private const val KEY_CODE = "code"
    private const val KEY_COMPANY_NO = "company_no"
    private const val KEY_ACTIVATED_AT = "activated_at"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_SIG = "sig"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun load(): VentasLicense? {
        val code = prefs.getString(KEY_CODE, "") ?: ""
        // A blank code means nothing stored; other keys are not read.
        if (code.isBlank()) return null

        val companyNo = prefs.getString(KEY_COMPANY_NO, "") ?: ""
        // Missing times default to 0.
        val activatedAt = prefs.getLong(KEY_ACTIVATED_AT, 0L)
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // A missing sig becomes empty, which verifyLicenseSig treats as unsigned.
        val sig = prefs.getString(KEY_SIG, "") ?: ""
        return VentasLicense(code, companyNo, activatedAt, expiresAt, sig)
    }

    fun save(license: VentasLicense) {
        // All fields go in one editor and one apply, so they change together.
        prefs.edit()
            .putString(KEY_CODE, license.code)
            .putString(KEY_COMPANY_NO, license.companyNo)
            .putLong(KEY_ACTIVATED_AT, license.activatedAt)
            .putLong(KEY_EXPIRES_AT, license.expiresAt)
            .putString(KEY_SIG, license.sig)
            .apply()
    }
}
