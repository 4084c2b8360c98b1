package com.ralleria.ventas.print

import android.util.Log
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.Currency
import com.ralleria.ventas.data.DailyFinancialReport
import com.ralleria.ventas.data.PaymentMethods
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NetworkPrinter {

    /**
     * Runs on the IO dispatcher and never throws. Any exception is logged and returned as
     * Result.failure. The socket is closed by use on both paths.
     */
    suspend fun printTcp(host: String, port: Int, receipt: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 5000)
                // soTimeout only bounds reads on this socket. The 5000 ms connect timeout is
                // passed separately above.
                socket.soTimeout = 5000
                socket.getOutputStream().write(receipt)
                socket.getOutputStream().flush()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("NetworkPrinter", "tcp print failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    enum class PaperWidth(val cols: Int, val addressMax: Int, val gsWDots: Int, val logoMaxDots: Int, val mm: String) {
        MM80(48, 28, 640, 576, "80"),
        MM58(32, 19, 384, 384, "58")
    }

    fun buildReceipt(
        company: CompanyEntity?,
        sale: SaleEntity,
        items: List<SaleItemEntity>,
        payments: List<SalePaymentEntity>,
        paper: PaperWidth = PaperWidth.MM80,
        // Gaveta opcional · default = no abrir.
        // Cuando true, emite la apertura de gaveta antes del corte.
        openDrawer: Boolean = false
    ): ByteArray {
        val b = ReceiptBuilder(paper)
        fillSaleReceipt(b, paper, company, sale, items, payments, openDrawer)
        return b.bytes()
    }

    // Misma lógica que buildReceipt pero devuelve las líneas ya compuestas
    // en vez de los bytes crudos — para la vista previa en pantalla sin
    // duplicar el compositor.
    fun receiptPreviewLines(
        company: CompanyEntity?,
        sale: SaleEntity,
        items: List<SaleItemEntity>,
        payments: List<SalePaymentEntity>,
        paper: PaperWidth = PaperWidth.MM80
    ): List<RcLine> {
        val b = ReceiptBuilder(paper)
        fillSaleReceipt(b, paper, company, sale, items, payments, false)
        return b.snapshot()
    }

    private fun fillSaleReceipt(
        b: ReceiptBuilder,
        paper: PaperWidth,
        company: CompanyEntity?,
        sale: SaleEntity,
        items: List<SaleItemEntity>,
        payments: List<SalePaymentEntity>,
        openDrawer: Boolean
    ) {
        // DESGLOSE DEL TICKET · todo se muestra en la moneda del ticket
        // (sale.currency). La tasa se lee de sale.rate: el ticket es foráneo
        // solo si la moneda es foránea y rate > 0; si no, montos tal cual.
        // Sin IVA cuando todos los pagos son en moneda foránea.
        val taxRate = SettingsStore.taxRate()
        // A null rate counts as 0. So the ticket is foreign only with a positive rate, and the !!
        // below never sees null.
        val ticketForeign = Currency.isForeign(sale.currency) &&
            (sale.rate ?: 0.0) > 0
        val fx = if (ticketForeign) sale.rate!! else 0.0
        val sym = Currency.symbol(sale.currency)
        // all {} is true on an empty list. The isNotEmpty guard keeps IVA when there are no
        // payments.
        val noTax = payments.isNotEmpty() && payments.all { Currency.isForeign(it.currency) }

        // IVA sobre items taxed a la tasa configurada (INCLUIDO en el precio).
        var taxed = 0.0
        if (!noTax) items.forEach {
            // IVA is included in the price, so the share is gross * r / (100 + r). For example,
            // 116 * 1 at 16% gives 16.
            if (it.taxed == true) taxed += it.unitPrice * it.quantity * taxRate / (100.0 + taxRate)
        }
        // When noTax, taxed stays 0 and the subtotal equals the total. Otherwise 116 - 16 gives
        // 100.
        val subtotal = sale.total - taxed
        // Cambio en la moneda del ticket.
        val change = Currency.settledDiff(
            sale.paidAmount,
            sale.total,
            payments.count { Currency.isForeign(it.currency) },
            fx
        )
        // Formatted in the device's default time zone. Locale.US keeps the digits ASCII.
        val time = SimpleDateFormat("HH:mm", Locale.US).format(Date(sale.createdAt))
        val totalQty = items.sumOf { it.quantity }

        // INICIO
        b.init()

        // LOGO · del logo elegido en Configuración. null = sin logo.
        ReceiptLogo.monoBitmap(
            AppRes.appContext(),
            paper,
            SettingsStore.logoInvert(),
            SettingsStore.logoSizeMm()
        )?.let { bmp ->
            b.logo(bmp.width, bmp.height, ReceiptLogo.rasterBytes(bmp))
            // Recycled only after rasterBytes has produced the data. The bitmap is not used again.
            bmp.recycle()
        }

        // ENCABEZADO SUPERIOR · negrita centrada (si fue configurado)
        company?.receiptTopText?.takeIf { it.isNotBlank() }?.let { top ->
            b.centeredLines(top, paper.cols, tall = true)
        }

        // EMPRESA (centrado)
        b.center()
        company?.taxId?.takeIf { it.isNotBlank() }?.let { b.line(it) }
        company?.name?.takeIf { it.isNotBlank() }?.let { b.line(it) }
        company?.address?.takeIf { it.isNotBlank() }?.let { b.centeredLines(it, paper.addressMax) }
        b.feed(1)
        b.left()

        // ENCABEZADO DEL CLIENTE
        sale.customerName?.takeIf { it.isNotBlank() }?.let { b.line("RAZON SOCIAL: $it") }
        sale.customerIdNo?.takeIf { it.isNotBlank() }?.let { b.line("CI/RIF: $it") }
        sale.customerAddress?.takeIf { it.isNotBlank() }?.let { b.line("Direccion: $it") }
        sale.customerPhone?.takeIf { it.isNotBlank() }?.let { b.line("Telefono: $it") }

        // ENCABEZADO MEDIO (texto adicional) · justo debajo del cliente.
        company?.receiptMiddleText?.takeIf { it.isNotBlank() }?.let { mid ->
            b.centeredLines(mid, paper.cols)
            // Restores left alignment for the lines after the centered block.
            b.left()
        }

        // COMPROBANTE Y FECHA
        b.line("Nro: ${sale.orderNo.takeLast(5)}")
        b.linePair("Fecha: ${sale.saleDate}", "Hora: $time")
        b.dashLine()

        // ITEMS
        items.forEach { line ->
            b.linePair("${line.quantity} x $sym${money(ticketForeign, fx, line.unitPrice)}",
                "$sym${money(ticketForeign, fx, line.quantity * line.unitPrice)}")
            b.line(line.productName)
        }
        b.dashLine()

        // TOTALES · todo en la moneda del ticket.
        if (!noTax) {
            b.linePair("Subtotal", "$sym${money(ticketForeign, fx, subtotal)}")
            if (taxed > 0) b.linePair("IVA (${fmtRate(taxRate)}%)", "$sym${money(ticketForeign, fx, taxed)}")
            b.dashLine()
        }
        // Total and Cambio round with ceilFace, but item lines do not. On a foreign ticket the
        // items may not sum to the printed total.
        b.linePair("Total", "$sym${moneyCeil(ticketForeign, sale, fx, sale.total)}")

        // PAGOS RECIBIDOS · con el símbolo de moneda asociado al pago;
        // los pagos foráneos llevan el símbolo también en la etiqueta.
        payments.forEach { p ->
            val noDec = Currency.isForeign(p.currency)
            val cSym = Currency.symbol(p.currency)
            val methodLabel = when (PaymentMethods.builtInSlot(p.method)) {
                0 -> "Efectivo"
                1 -> "Pago Móvil"
                2 -> "Punto Venta"
                else -> p.method
            }
            val marker = if (noDec) " $cSym" else ""
            // The amount prints in the payment's own currency, unconverted, unlike the
            // ticket-currency lines above.
            b.linePair("$methodLabel$marker", "$cSym${fmt(p.amount)}")
        }
        b.linePair("Cambio", "$sym${moneyCeil(ticketForeign, sale, fx, change)}")

        // CANTIDAD total de unidades · cierra el body antes del footer
        b.line("Cantidad: $totalQty")

        // PIE · textos izquierdo y derecho configurados en la empresa.
        b.footer(company?.receiptFooterLeft, company?.receiptFooterRight)
        // The drawer kick must go before the cut.
        if (openDrawer) b.kickDrawer()
        b.cut()
    }

    // Monto de un item en la moneda del ticket · fx>0 → foránea (a la tasa).
    private fun money(ticketForeign: Boolean, fx: Double, biAmount: Double): String =
        if (ticketForeign) fmt(biAmount / fx) else fmt(biAmount)

    // Como money, pero en ticket foráneo redondea con Currency.ceilFace.
    private fun moneyCeil(
        ticketForeign: Boolean, sale: SaleEntity, fx: Double, bi: Double
    ): String =
        if (ticketForeign) fmt(Currency.ceilFace(bi, sale.currency, fx)) else fmt(bi)

    // Reporte cierre del día.
    fun buildDailyReport(
        company: CompanyEntity?,
        r: DailyFinancialReport,
        paper: PaperWidth = PaperWidth.MM80
    ): ByteArray {
        val b = ReceiptBuilder(paper)
        // Ventas en moneda local · foráneas con su etiqueta personalizada
        // (foreignSymbol).
        val cur = SettingsStore.currency()
        val fxSym = SettingsStore.foreignSymbol()

        b.init()
        b.center()
        company?.taxId?.takeIf { it.isNotBlank() }?.let { b.line(it) }
        company?.name?.takeIf { it.isNotBlank() }?.let { b.line(it) }
        b.left()
        b.line("Fecha: ${r.date}")
        b.dashLine()

        b.linePair("Total Ventas", r.totalQty.toString())
        lineMoney(b, cur, "TOTAL", r.totalBs)
        // Desglose por método · los montos foráneos en cero se omiten
        // (salvo efectivo). Foráneas van en su etiqueta personalizada.
        lineMoney(b, cur, "Punto Venta", r.cardBs)
        // Foreign card and transfer lines print only when non-zero. Foreign cash always prints,
        // even as 0.00.
        if (r.cardForeign != 0.0) b.linePair("$fxSym (Punto Venta)", fmt(r.cardForeign))
        lineMoney(b, cur, "Efectivo", r.cashBs)
        b.linePair(fxSym, fmt(r.cashForeign))
        lineMoney(b, cur, "Pago Móvil", r.transferBs)
        if (r.transferForeign != 0.0) b.linePair("$fxSym (Pago Móvil)", fmt(r.transferForeign))
        for (m in r.extraMethods) {
            // The local line prints when non-zero, or when foreign is also zero. Every extra
            // method shows at least one line.
            if (m.bs != 0.0 || m.foreign == 0.0) lineMoney(b, cur, m.name, m.bs)
            if (m.foreign != 0.0) b.linePair("$fxSym (${m.name})", fmt(m.foreign))
        }

        if (r.top.isNotEmpty()) {
            b.dashLine()
            b.center()
            // The heading uses the list's own size, not a fixed count.
            b.line("TOP ${r.top.size}")
            b.left()
            r.top.forEach { b.pairWrap(it.name, it.qty.toString()) }
        }
        b.feed(1)
        b.cut()
        return b.bytes()
    }

    private fun lineMoney(b: ReceiptBuilder, cur: String, label: String, v: Double) {
        b.linePair(label, "$cur${fmt(v)}")
    }

    /**
     * Locale.US with grouping and two decimals, whatever the device locale. For example, 1234.5
     * gives "1,234.50".
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%,.2f", v)

    // 16.0 → "16" (entero limpio); 16.5 → "16.5". Para etiquetar el IVA.
    private fun fmtRate(v: Double): String =
        if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
}

internal val GBK = Charset.forName("GBK")

// width en bytes GBK — para wrap y centrado.
fun gbkWidth(s: String): Int = s.toByteArray(GBK).size

// Alinea left y right en cols usando el ancho GBK (no el length del String,
// que cuenta chars); null si no caben en una línea.
fun pairLineOrNull(left: String, right: String, cols: Int): String? {
    val lw = gbkWidth(left)
    val rw = gbkWidth(right)
    // Uses >= so at least one space separates the pair. With 48 cols, widths 20 + 28 return null.
    if (lw + rw >= cols) return null
    return left + " ".repeat(cols - lw - rw) + right
}
