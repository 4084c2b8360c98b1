/*
 * Checks a stored license by rebuilding its signed payload, verifying the signature with the
 * embedded public key, and mapping the outcome and expiry to a state. ventasLicenseState chains
 * these steps and reads time from LicenseClock, which needs init first.
 */
package com.ralleria.ventas.data

import android.util.Base64
import java.security.PublicKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** epoch-ms → yyyy-MM-dd（本地时区） */
fun formatEpochDate(epochMillis: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMillis))

/** 转大写并去掉所有非字母数字字符 */
fun normalizeCode(input: String): String =
    input.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")

/** 打包的 X.509 SubjectPublicKeyInfo ECDSA P-256 公钥（Android 只能验不能签）。 */
private val serverPublicKey: PublicKey? by lazy {
    // Any decode or key-parse failure leaves this null, so later checks return false.
    runCatching {
        Base64.decode(
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2CQL52Y+KDawU8JjFRXrewTsA1/loTagDpf+crWCzj16l+e2BFfJqYb0+jSI6UIkX7bELQ60+nRRjNruD4hDtA==",
            Base64.NO_WRAP,
        )
    }.getOrNull()?.let { LicenseCrypto.publicKeyFromDer(it) }
}

/**
 * 验证证书签名。返回 null=无签名、true=验签成功、false=验签失败。
 * 公钥不可用或签名无法解码 → false。
 */
fun verifyLicenseSig(code: String, companyNo: String, activatedAt: Long, expiresAt: Long, sig: String?): Boolean? {
    if (sig.isNullOrEmpty()) return null
    val pub = serverPublicKey ?: return false
    // A malformed Base64 signature counts as failed, not as missing.
    val sigBytes = try { Base64.decode(sig, Base64.NO_WRAP) } catch (e: Exception) { return false }
    // Timestamps are re-rendered as UTC ISO text, so the payload only matches if the signer used
    // the same format.
    val payload = LicenseCrypto.canonical(
        code, companyNo,
        LicenseCrypto.formatIsoUtc(activatedAt),
        LicenseCrypto.formatIsoUtc(expiresAt),
    )
    return LicenseCrypto.verify(pub, payload, sigBytes)
}

/** 证书状态：sigOk=null（无签名）→ INVALID。 */
fun ventasStateFrom(expiresAt: Long, sigOk: Boolean?, now: Long): LicenseCrypto.State =
    if (sigOk == null) LicenseCrypto.State.INVALID else LicenseCrypto.state(expiresAt, sigOk, now)

/** 证书状态便捷：读存储字段 + 验签 + 用过期点判状态。 */
fun ventasLicenseState(
    license: VentasLicense,
    now: Long = LicenseClock.effectiveNow(),
): LicenseCrypto.State {
    val sigOk = verifyLicenseSig(license.code, license.companyNo, license.activatedAt, license.expiresAt, license.sig)
    // Since ventasStateFrom maps null to INVALID, a license with an empty sig is never ACTIVE
    // here, whatever its expiry.
    return ventasStateFrom(license.expiresAt, sigOk, now)
}
