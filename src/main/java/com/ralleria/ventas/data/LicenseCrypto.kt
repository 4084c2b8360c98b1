/*
 * Pure helpers for license checks: build the newline-joined canonical payload, format and strictly
 * parse UTC ISO times, verify SHA256withECDSA signatures, and derive a state from signature result
 * and expiry. Callers must build the payload with canonical and formatIsoUtc so it matches the
 * signed bytes exactly.
 */
package com.ralleria.ventas.data

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 验签核心 + 精确状态纯函数。
 *
 * 签名覆盖的是以换行连接的 v1、code、companyNo、activatedAtIso、expiresAtIso，
 * 算法为 SHA256withECDSA，用打包的公钥验证。
 */
object LicenseCrypto {
    /** 无签名证书的过期时刻上限，超过即视为无效。 */
    const val UNSIGNED_CUTOFF_MS: Long = 1830211200000L
    /**
     * First payload line; changing it breaks every existing signature.
     */
    private const val CANON_VERSION = "v1"

    // 与 JS /\s/ 对应的空白字符集
    private val JS_WHITESPACE = Regex("[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]")

    /** 规范字符串。companyNo 去空白。 */
    fun canonical(code: String, companyNo: String, activatedAtIso: String, expiresAtIso: String): String =
        "$CANON_VERSION\n$code\n${companyNo.replace(JS_WHITESPACE, "")}\n$activatedAtIso\n$expiresAtIso"

    // 签名里的时间用 UTC ISO 格式，epoch-ms 要先转成 ISO 再拼规范字符串
    private const val ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    /**
     * New formatter per call since SimpleDateFormat is not thread-safe; UTC makes output
     * independent of device time zone.
     */
    private fun isoFormat() = SimpleDateFormat(ISO_PATTERN, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** epoch-ms → UTC ISO（`yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`）。 */
    fun formatIsoUtc(millis: Long): String = isoFormat().format(Date(millis))

    /** 严格解析 UTC ISO → epoch-ms；空/坏输入或有尾随字符 → null。 */
    fun parseIsoOrNull(iso: String?): Long? {
        if (iso.isNullOrEmpty()) return null
        // Non-lenient, so out-of-range fields like month 13 fail instead of rolling over.
        val fmt = isoFormat().apply { isLenient = false }
        val pos = ParsePosition(0)
        val d = fmt.parse(iso, pos) ?: return null
        // parse stops at the first unread char, so e.g. a trailing space leaves index short of
        // length.
        return if (pos.index == iso.length) d.time else null  // 拒绝任何尾随字符
    }

    fun publicKeyFromDer(der: ByteArray): PublicKey? = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
    } catch (e: Exception) { null }

    /** 验签（SHA256withECDSA）。任何异常 → false。 */
    fun verify(publicKey: PublicKey, payload: String, sig: ByteArray): Boolean = try {
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            // UTF-8 bytes, so the signer must hash the same encoding.
            update(payload.toByteArray(Charsets.UTF_8))
        }.verify(sig)
    } catch (e: Exception) { false }

    enum class State { ACTIVE, EXPIRED, INVALID }

    /**
     * sigOk==false → INVALID。sigOk==null（未验证）：expiresAt > UNSIGNED_CUTOFF_MS 则 INVALID，否则放行。
     * 其余再看时效：expiresAt < effectiveNow → EXPIRED，否则 ACTIVE。
     */
    fun state(expiresAt: Long, sigOk: Boolean?, effectiveNow: Long): State {
        if (sigOk == null) {
            // Unsigned licenses pass only up to the cutoff.
            if (expiresAt > UNSIGNED_CUTOFF_MS) return State.INVALID
        } else if (!sigOk) {
            return State.INVALID
        }
        // Strict less-than: expiresAt equal to effectiveNow still counts as ACTIVE.
        return if (expiresAt < effectiveNow) State.EXPIRED else State.ACTIVE
    }
}
