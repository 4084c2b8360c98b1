package com.ralleria.ventas.data

/**
 * Sistema multimoneda: USD y EUR son monedas extranjeras que se convierten a bolívares
 * con la tasa de referencia; el resto se trata como BS.
 *
 *  - Si la tasa de referencia no está cargada (tasa<=0) la conversión desde Bs deja el monto en BS.
 *  - [ceilFace] sube el redondeo a 2 decimales para NO subcobrar.
 */
object Currency {
    const val BS = "BS"
    const val USD = "USD"
    const val EUR = "EUR"

    /** USD y EUR son extranjeras; el resto se trata como BS. */
    fun isForeign(c: String?): Boolean = c == USD || c == EUR

    /** Tasa de referencia según la moneda (leída de SettingsStore); 0 si no es extranjera. */
    fun saleRate(c: String): Double = if (isForeign(c)) SettingsStore.foreignRate() else 0.0

    /** Símbolo de display según la moneda. */
    fun symbol(c: String?): String = if (isForeign(c)) SettingsStore.foreignSymbol() else SettingsStore.currency()

    /** Convierte un monto ingresado (en su moneda) a bolívares para persistir. */
    fun toBs(amount: Double, c: String, rate: Double): Double =
        if (isForeign(c)) amount * rate else amount

    /** Como [toBs] leyendo la tasa de [saleRate]. */
    fun toBs(amount: Double, c: String): Double = toBs(amount, c, saleRate(c))

    /** Convierte un monto en Bs a la moneda de display (vuelta de [toBs]; sin tasa => Bs). */
    fun fromBs(amount: Double, c: String?, rate: Double): Double =
        if (isForeign(c) && rate > 0) amount / rate else amount

    /** Sube al centavo (2 decimales) en la moneda de display para NO subcobrar. 0.298 => 0.30. */
    fun ceilFace(amountBs: Double, c: String?, rate: Double): Double {
        // Without a usable rate the Bs amount is returned unrounded.
        if (!isForeign(c) || rate <= 0.0) return amountBs
        val foreign = fromBs(amountBs, c, rate) * 100.0
        val floor = kotlin.math.floor(foreign)
        // Works in cents: 0.298 becomes 29.8, floor 29, so 0.30. FACE_EPS keeps float error just
        // above 30.0 from rounding up to 0.31.
        return (if (foreign - floor > FACE_EPS) floor + 1.0 else floor) / 100.0
    }

    private const val FACE_EPS = 1e-7

    /** Diferencia en Bs entre lo pagado [paidBs] y [totalBs]. Con [foreignRows] renglones de pago
     *  en USD/EUR y tasa cargada, un desfase menor a un centavo extranjero por renglón cuenta como 0. */
    fun settledDiff(paidBs: Double, totalBs: Double, foreignRows: Int, rate: Double): Double {
        // Each foreign row may be off by under one foreign cent in Bs: rate 40 with 2 rows
        // tolerates under 0.8 Bs.
        if (foreignRows > 0 && rate > 0.0 && kotlin.math.abs(paidBs - totalBs) < 0.01 * rate * foreignRows) return 0.0
        return paidBs - totalBs
    }

    /** Reparte [amountBs] entre bolívares y moneda extranjera, proporcional al peso en Bs de cada
     *  pago de [shares] (esForaneo, monto en su moneda). Si no hay pesos >0 va todo a extranjera
     *  cuando [fallbackForeign] y hay tasa, si no a Bs. Devuelve (bs, extranjero). */
    fun splitByPaymentCurrency(
        amountBs: Double,
        rate: Double,
        shares: List<Pair<Boolean, Double>>,
        fallbackForeign: Boolean,
    ): Pair<Double, Double> {
        // With rate 0 a foreign share weighs 0 and adds nothing to total.
        fun weight(foreign: Boolean, face: Double) = if (foreign) face * rate else face
        val total = shares.sumOf { weight(it.first, it.second) }
        return if (total <= 0.0) {
            if (fallbackForeign && rate > 0.0) 0.0 to amountBs / rate else amountBs to 0.0
        } else {
            var foreignSum = 0.0
            var bsSum = 0.0
            for ((foreign, face) in shares) {
                // Amount 100 Bs, rate 40, shares (USD 1, Bs 60): weights 40 and 60 give 60 Bs and
                // 1 USD.
                val part = amountBs * weight(foreign, face) / total
                // With no rate a foreign part cannot be converted, so it stays in Bs.
                if (foreign && rate > 0.0) foreignSum += part / rate else bsSum += part
            }
            bsSum to foreignSum
        }
    }

}
