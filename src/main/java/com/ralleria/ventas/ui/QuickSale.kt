package com.ralleria.ventas.ui

import com.ralleria.ventas.data.Currency
import com.ralleria.ventas.data.QuickSale
import com.ralleria.ventas.data.cents

// "<monto><+|->" en el buscador = atajo de venta rápida. El monto se lee en la moneda
// activa y se guarda en Bs.

// "<monto>+" o "<monto>-". El monto acepta punto decimal y miles con coma.
private val QUICK_INPUT_RE = Regex("^\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)\\s*([+\\-])\\s*$")

/**
 * Intenta interpretar el texto como un atajo de venta rápida. Devuelve [QuickInput.NotQuick]
 * si es otra cosa (se busca como texto), o la intención explícita -válida o no- cuando el
 * texto se parece a un atajo. [limits]/[set] son los topes y el estado por tipo; un monto
 * por encima del tope en Bs se rechaza. [currency]/[rate] fijan la moneda en que se lee
 * el número.
 */
fun parseQuickSaleInput(text: String, limits: List<Double>,
                        set: List<Boolean>,
                        currency: String, rate: Double): QuickInput {
    val m = QUICK_INPUT_RE.find(text) ?: return QuickInput.NotQuick
    // The kind is the position of the typed sign in QuickSale.SYMBOLS. A sign missing from that
    // list falls back to plain text search.
    val kind = QuickSale.SYMBOLS.indexOf(m.groupValues[2])
    if (kind < 0) return QuickInput.NotQuick
    if (kind >= set.size || !set[kind]) {
        // se reconoció la intención pero el slot no está configurado
        return QuickInput.Err(kind, QuickInput.Err.Reason.NOT_SET)
    }
    val typedMon = round2(parseAmountInput(m.groupValues[1]))
    val mon = Currency.toBs(typedMon, currency, rate)
    // The check is in cents, so "0+" or "0.00+" is an Err rather than NotQuick.
    if (cents(mon) <= 0L) return QuickInput.Err(kind, QuickInput.Err.Reason.BAD_AMOUNT)
    // sin tope configurado para este tipo el límite es cero
    val limit = if (kind in limits.indices) limits[kind] else 0.0
    // The limit uses the same currency and rate as the typed amount.
    val limitBs = Currency.toBs(limit, currency, rate)
    // An amount exactly equal to the limit in cents passes. Only a strictly greater one is
    // rejected.
    if (cents(mon) > cents(limitBs)) {
        return QuickInput.Err(kind, QuickInput.Err.Reason.OVER_LIMIT)
    }
    return QuickInput.Add(kind, mon)
}

/** Clave de venta rápida: tipo y monto en céntimos. */
fun quickKeyOf(kind: Int, amount: Double): QuickKey =
    QuickKey(kind, cents(amount))
