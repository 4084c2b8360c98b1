/*
 * Builds a pipe-separated QR payload from ip, port and code, and parses scanned text back into
 * Parts. Parsing tries the three-field form first, then the five-field form, and both go through
 * one validator.
 */
package com.ralleria.ventas.data

// QR payload ↔ 端末參數。
object TerminalQr {
    private const val PREFIX = ""
    private const val PRICER_PREFIX = ""

    const val MAX_LEN = 256

    data class Parts(val ip: String, val port: Int, val code: String)

    fun payload(ip: String, port: Int, code: String): String = "$PREFIX$ip|$port|$code"

    // 成功回 Parts，格式錯回 null。
    // 接受兩種：
    //   PREFIX 後 3 欄：ip、port、code
    //   PRICER_PREFIX 後 5 欄：第 3~5 欄為 ip、port、code
    fun parse(text: String): Parts? = parseTerm(text) ?: parsePricer(text)

    private fun parseTerm(text: String): Parts? {
        if (!text.startsWith(PREFIX)) return null
        val f = text.removePrefix(PREFIX).split('|')
        if (f.size != 3) return null
        return parts(f[0], f[1], f[2])
    }

    private fun parsePricer(text: String): Parts? {
        if (!text.startsWith(PRICER_PREFIX)) return null
        val f = text.removePrefix(PRICER_PREFIX).split('|')
        if (f.size != 5) return null
        // The five-field form ignores its first two fields.
        return parts(f[2], f[3], f[4])
    }

    private fun parts(ip: String, portText: String, code: String): Parts? {
        val port = portText.toIntOrNull() ?: return null
        // A non-numeric port or one outside this range fails the whole form; for example, port 80
        // gives null.
        if (port !in 1024..65535) return null
        if (ip.isBlank() || code.isBlank()) return null
        return Parts(ip, port, code)
    }
}
