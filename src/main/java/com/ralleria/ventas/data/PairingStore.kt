/*
 * Keeps the pairing state in a private SharedPreferences file so it survives restarts. init must
 * run before any other member is used, because prefs is lateinit and reading it earlier throws.
 * save writes the current pairing and also copies its ID and token into the last-identity keys.
 * clear removes the current pairing. It rewrites those last keys only when identityToKeep returns
 * a value, computed from the current ID and token and from pairProof of the stored last pair;
 * otherwise the last keys are left as they were.
 */
package com.ralleria.ventas.data

import android.content.Context
import android.content.SharedPreferences
import com.ralleria.ventas.net.identityToKeep
import com.ralleria.ventas.net.pairProof

/**
 * 配對狀態持久化（SharedPreferences）。
 * 配對後記住主機位址、port、識別 ID、名稱與金鑰；另保留 last_terminal_id／last_token，
 * 清除配對時依 identityToKeep 決定是否保留。
 */
object PairingStore {
    private const val PREFS = "ventas_pairing"
    private const val KEY_HOST = "host"
    private const val KEY_PORT = "port"
    private const val KEY_ID = "terminal_id"
    private const val KEY_NAME = "terminal_name"
    private const val KEY_TOKEN = "token"
    private const val KEY_LAST_TOKEN = "last_token"
    private const val KEY_LAST_ID = "last_terminal_id"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Taking the application context keeps this singleton from holding on to an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Only host and token are checked, so a missing ID or name still counts as paired.
     */
    val isPaired: Boolean get() = host().isNotBlank() && token().isNotBlank()

    fun host(): String = prefs.getString(KEY_HOST, "") ?: ""
    /**
     * Falls back to 8080 when no port is stored, for example right after clear removes it.
     */
    fun port(): Int = prefs.getInt(KEY_PORT, 8080)
    fun terminalId(): Long = prefs.getLong(KEY_ID, 0L)
    fun terminalName(): String = prefs.getString(KEY_NAME, "") ?: ""
    fun token(): String = prefs.getString(KEY_TOKEN, "") ?: ""
    /**
     * A stored 0, which is also the missing-key default, and any negative value both read as null.
     */
    fun lastTerminalId(): Long? = prefs.getLong(KEY_LAST_ID, 0L).takeIf { it > 0 }
    fun lastToken(): String? = (prefs.getString(KEY_LAST_TOKEN, "") ?: "").takeIf { it.isNotBlank() }

    fun save(host: String, port: Int, terminalId: Long, name: String, token: String) {
        prefs.edit()
            .putString(KEY_HOST, host)
            .putInt(KEY_PORT, port)
            .putLong(KEY_ID, terminalId)
            .putString(KEY_NAME, name)
            .putString(KEY_TOKEN, token)
            .putLong(KEY_LAST_ID, terminalId)
            .putString(KEY_LAST_TOKEN, token)
            .apply()
    }

    fun clear() {
        val keep = identityToKeep(terminalId(), token(), pairProof(lastTerminalId(), lastToken()))
        val edit = prefs.edit()
            .remove(KEY_HOST).remove(KEY_PORT).remove(KEY_ID)
            .remove(KEY_NAME).remove(KEY_TOKEN)
        // The kept identity's previousToken becomes the stored last token, next to its terminal
        // ID.
        if (keep != null) edit.putLong(KEY_LAST_ID, keep.terminalId).putString(KEY_LAST_TOKEN, keep.previousToken)
        edit.apply()
    }
}
