/*
 * Keeps the terminal's configuration as one process-wide snapshot that screens read through
 * require or installed. refresh fetches the config JSON through MainAppClient and turns network
 * and HTTP failures into app exceptions. It then parses the JSON into a Snapshot and replaces the
 * stored one only after that succeeds, so a failed fetch leaves the previous snapshot in place.
 * parse touches neither network nor state and fills missing keys with defaults; install and reset
 * let tests set or clear the state. A refresh must finish before require is called, since require
 * throws while nothing is installed.
 */
package com.ralleria.ventas.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralleria.ventas.R
import com.ralleria.ventas.net.MainAppClient
import java.io.IOException
import retrofit2.HttpException

/**
 * 終端的**正式設定快照**（process-wide 單例）。
 *
 * - [refresh] 抓 `/config` 成功後 replace 目前快照。
 * - [require] 取目前快照；還沒抓到時 throw。
 */
object TerminalConfig {
    /**
     * `/config` 回傳的收銀終端正式設定。
     */
    data class Snapshot(
        val currency: String,
        val taxRate: Double,
        val reportTopN: Int,
        val foreignCurrency: String,
        val foreignSymbol: String,
        val foreignRate: Double,
        val usdSymbol: String,
        val eurSymbol: String,
        /** 收銀終端的 6 個 slot 顯示名稱（已含 locked fallback）。 */
        val methods: List<String>,
        /** 目前的現金 slot。 */
        val cashSlot: Int,
        /** 是否列印後開錢箱。 */
        val openDrawerOnPrint: Boolean,
        /** Logo 反白（true=反白）。 */
        val logoInvert: Boolean,
        /** Logo 邊長（mm）。 */
        val logoSizeMm: Int,
        /**
         * 便捷選單 slot（= `/config` `quickSale`）。以 [QuickSaleSlot.slot] 升冪排序、**保留 disabled**。
         * `/config` 沒回 `quickSale` 時為空清單。
         */
        val quickSale: List<QuickSaleSlot> = emptyList(),
        /** `/config` 回傳的設定 version。 */
        val version: Long,
    )

    /**
     * Volatile so that a snapshot written by refresh on one thread is visible to readers on other
     * threads; updates always replace the whole object rather than editing it.
     */
    @Volatile
    private var snapshot: Snapshot? = null

    /** 目前快照；還沒抓到時為 null。供不需要 throw 的呼叫端用。 */
    fun installed(): Snapshot? = snapshot

    /**
     * 取得目前快照（業務推導入口）。
     * 還沒抓到 → throw（要 fail loud，不可靜默給 default 把畫面變錯）。
     */
    fun require(): Snapshot = snapshot ?: throw IllegalStateException(
        "TerminalConfig 還沒抓；畫面必須在 ConnectionGate 抓完之後才組出來"
    )

    /**
     * 抓 `/config` 並 install 為當前快照。
     * - 網路失敗 → [ApiException]
     * - HTTP 401 → [UnauthorizedException]；其他 HTTP 錯誤 → [ApiException]
     */
    suspend fun refresh(): Snapshot {
        // Errors are translated before any parsing, so nothing below runs and snapshot keeps its
        // old value when the fetch fails.
        val root = try {
            MainAppClient.api().config()
        } catch (io: IOException) {
            throw ApiException(AppRes.get(R.string.ventas_lost))
        } catch (http: HttpException) {
            // A 401 gets its own exception type so callers can tell an authorization failure from
            // other HTTP errors, although every branch uses the same message string.
            if (http.code() == 401) throw UnauthorizedException(AppRes.get(R.string.ventas_lost))
            throw ApiException(AppRes.get(R.string.ventas_lost))
        }
        // The resource-backed lockedName is passed in here; tests can call parse with their own
        // naming function instead.
        val s = parse(root, ::lockedName)
        snapshot = s
        return s
    }

    private val PM_RES = listOf(R.string.pm_cash, R.string.pm_transfer, R.string.pm_card)
    private const val SLOT_COUNT = 6

    /**
     * Only indexes 0 to 2 have fixed names in PM_RES; any other index gives an empty string, so a
     * locked slot 4 shows blank.
     */
    private fun lockedName(i: Int): String = PM_RES.getOrNull(i)?.let { AppRes.get(it) }.orEmpty()

    /**
     * `/config` JSON → [Snapshot]。不碰網路/狀態 → 可單測。
     * 業務規則：
     * - 沒有該 slot → 顯示空；locked → 顯示 [lockedName] 給的固定名；否則顯示 name。
     * - 缺某 key → 給預設值。
     */
    fun parse(body: String, lockedName: (Int) -> String): Snapshot =
        parse(JsonParser.parseString(body).asJsonObject, lockedName)

    fun parse(root: JsonObject, lockedName: (Int) -> String): Snapshot {
        // A missing "slots" array yields an empty list, which leaves all six method names blank.
        // Each entry's "slot" is read without a null check.
        val slots = root.getAsJsonArray("slots")?.map { el ->
            val e = el.asJsonObject
            Slot(
                slot = e.get("slot").asInt,
                name = e.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "",
                locked = e.get("locked")?.asBoolean ?: false,
            )
        } ?: emptyList()
        // If two entries share a slot number, associateBy keeps the later one.
        val bySlot = slots.associateBy { it.slot }
        // Always produces exactly SLOT_COUNT names for indexes 0 to 5, so slots numbered outside
        // that range are ignored. For example, slots [{slot:0, locked:true}, {slot:2,
        // name:"Gift"}] give [lockedName(0), "", "Gift", "", "", ""].
        val methods = List(SLOT_COUNT) { i ->
            val s = bySlot[i]
            if (s == null) "" else if (s.locked) lockedName(i) else s.name
        }
        // The entries are sorted by slot number and disabled ones are kept; a missing "quickSale"
        // array gives an empty list.
        val quickSale = (root.getAsJsonArray("quickSale")
            ?.mapNotNull { el ->
                val qo = el.asJsonObject
                // Entries with no "slot" key are skipped instead of failing the whole parse.
                val slot = qo.get("slot")?.asInt ?: return@mapNotNull null
                QuickSaleSlot(
                    slot = slot,
                    symbol = qo.get("symbol")?.takeIf { !it.isJsonNull }?.asString ?: "",
                    enabled = qo.get("enabled")?.asBoolean ?: false,
                    name = qo.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "",
                    limit = qo.get("limit")?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0,
                    productId = qo.get("productId")?.takeIf { !it.isJsonNull }?.asLong,
                    taxed = qo.get("taxed")?.asBoolean ?: false,
                )
            } ?: emptyList()).sortedBy { it.slot }
        // When a key is missing, the defaults are: reportTopN 50, cashSlot 0, version 0, false for
        // the flags, and SettingsStore's default logo size.
        return Snapshot(
            currency = root.str("currency"),
            taxRate = root.num("taxRate"),
            reportTopN = root.get("reportTopN")?.asInt ?: 50,
            foreignCurrency = root.str("foreignCurrency"),
            foreignSymbol = root.str("foreignSymbol"),
            foreignRate = root.num("foreignRate"),
            usdSymbol = root.str("usdSymbol"),
            eurSymbol = root.str("eurSymbol"),
            methods = methods,
            cashSlot = root.get("cashSlot")?.asInt ?: 0,
            openDrawerOnPrint = root.get("openDrawerOnPrint")?.asBoolean ?: false,
            logoInvert = root.get("logoInvert")?.asBoolean ?: false,
            logoSizeMm = root.get("logoSizeMm")?.asInt ?: SettingsStore.LOGO_SIZE_DEFAULT_MM,
            quickSale = quickSale,
            version = root.get("version")?.asLong ?: 0L,
        )
    }

    /** 缺 key 或 JSON null → 空字串。 */
    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    /** 缺 key 或 JSON null → 0.0。 */
    private fun JsonObject.num(key: String): Double = get(key)?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0

    /** 伺服端設定的一個收銀終端 slot。 */
    data class Slot(val slot: Int, val name: String, val locked: Boolean)

    /**
     * 一個便捷選單 slot（= `/config` `quickSale` 的一筆）。[symbol] 是給 UI 顯示的字串。
     * - [productId] 綁定的商品 id（null=未綁定）
     */
    data class QuickSaleSlot(
        val slot: Int,
        val symbol: String,
        val enabled: Boolean,
        val name: String,
        val limit: Double,
        val productId: Long?,
        val taxed: Boolean,
    )

    /** 測試注入點：直接 install 一份快照。 */
    internal fun install(s: Snapshot) { snapshot = s }

    /** 測試 / 環境重置用。 */
    fun reset() { snapshot = null }
}
