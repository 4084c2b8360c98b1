/*
 * Checks the local data rules: terminal configuration parsing, pairing-QR parsing, currency
 * rounding and splitting, licence states, and receipt and daily-report layout. setUp installs one
 * terminal configuration built from configJson before every test, so each test reads the same
 * payment slots and quick-sale lines through TerminalConfig and SettingsStore. The tests touch no
 * server and need only the Robolectric application context.
 */
package com.ralleria.ventas.data

import androidx.test.core.app.ApplicationProvider
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import com.ralleria.ventas.print.NetworkPrinter
import com.ralleria.ventas.print.RcAlign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * Slots 0 to 2 are locked and their names are expected to be replaced by the label lambda
     * given in setUp, slot 4 is left out on purpose, and the quick-sale entry with no slot is
     * expected to be dropped.
     */
    private val configJson = """{"currency":"Bs","taxRate":16,"foreignCurrency":"USD","foreignSymbol":"$","foreignRate":40,
        "slots":[{"slot":0,"name":"x","locked":true},{"slot":1,"name":"y","locked":true},{"slot":2,"name":"z","locked":true},
                 {"slot":3,"name":"Zelle"},{"slot":5,"name":"Binance"}],
        "quickSale":[{"slot":1,"symbol":"-","enabled":true,"name":"Varios","limit":50,"productId":2},{"symbol":"?"},{"slot":0,"symbol":"+"}]}"""

    /**
     * AppRes, SettingsStore and LicenseClock are initialised before the configuration is
     * installed, because cashMethod and the licence clock read them later in the tests.
     */
    @Before fun setUp() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        AppRes.init(ctx); SettingsStore.init(ctx); LicenseClock.init(ctx)
        // The lambda turns a slot number into a label, so locked slot 2 becomes "L2" whatever name
        // the JSON gives it.
        TerminalConfig.install(TerminalConfig.parse(configJson) { "L$it" })
    }

    @Test fun terminalConfigParsesSlotsAndDefaults() {
        val s = TerminalConfig.require()
        // Slot 4 has no entry, so its position holds an empty string; the list length follows the
        // highest slot, which is 5.
        assertEquals(listOf("L0", "L1", "L2", "Zelle", "", "Binance"), s.methods)
        // The entries come back ordered by slot as [0, 1], so index 1 is the JSON's first entry,
        // the one with productId 2.
        assertEquals(listOf(0, 1), s.quickSale.map { it.slot })
        assertEquals(2L, s.quickSale[1].productId)
        // reportTopN and logoSizeMm do not appear in the JSON, so these are the parser's defaults.
        assertEquals(50, s.reportTopN)
        assertEquals(25, s.logoSizeMm)
        // The foreign list keeps slots 0 and 5, while the local list keeps 0 to 3; the empty slot
        // 4 appears in neither.
        assertEquals(listOf(0, 5), PaymentMethods.options(s.methods, foreign = true).map { it.slot })
        assertEquals(listOf(0, 1, 2, 3), PaymentMethods.options(s.methods, foreign = false).map { it.slot })
        // With no cashSlot in the JSON the cash method is slot 0's label; the reinstall below adds
        // "cashSlot":1 and expects "L1".
        assertEquals("L0", SettingsStore.cashMethod())
        TerminalConfig.install(TerminalConfig.parse(configJson.replace("\"slots\"", "\"cashSlot\":1,\"slots\"")) { "L$it" })
        assertEquals("L1", SettingsStore.cashMethod())
    }

    @Test fun terminalQrRoundTripAndBadPayloads() {
        assertEquals(TerminalQr.Parts("127.0.0.1", 8080, "ABC"), TerminalQr.parse(TerminalQr.payload("127.0.0.1", 8080, "ABC")))
        // Extra leading fields are tolerated because only the last three are read, whereas a wrong
        // port or a missing field gives null.
        assertEquals(TerminalQr.Parts("10.0.0.2", 9000, "K"), TerminalQr.parse("a|b|10.0.0.2|9000|K"))
        assertNull(TerminalQr.parse("127.0.0.1|80|ABC"))
        assertNull(TerminalQr.parse("127.0.0.1|8080"))
        assertNull(TerminalQr.parse("hello"))
    }

    @Test fun currencyRoundingAndSplit() {
        // 11.92 / 40 = 0.298, which rounds up to the next cent as 0.30, while 12 / 40 is already
        // 0.30 and stays as it is; a "BS" amount is returned unchanged.
        assertEquals(0.30, Currency.ceilFace(11.92, "USD", 40.0), 1e-9)
        assertEquals(0.30, Currency.ceilFace(12.0, "USD", 40.0), 1e-9)
        assertEquals(12.0, Currency.ceilFace(12.0, "BS", 40.0), 1e-9)
        // With the third argument at 1, a shortfall of 0.3 is expected to settle to 0; with 0, the
        // raw difference 99.5 - 100 = -0.5 comes back.
        assertEquals(0.0, Currency.settledDiff(99.7, 100.0, 1, 40.0), 1e-9)
        assertEquals(-0.5, Currency.settledDiff(99.5, 100.0, 0, 40.0), 1e-9)
        // Payments marked false add to the Bs side (60) and payments marked true add to the
        // foreign side (1.0).
        val (bs, fx) = Currency.splitByPaymentCurrency(100.0, 40.0, listOf(true to 1.0, false to 60.0), false)
        assertEquals(60.0, bs, 1e-9); assertEquals(1.0, fx, 1e-9)
        // With no payments and the flag true, the whole total goes to the foreign side: 100 / 40 =
        // 2.5.
        assertEquals(0.0 to 2.5, Currency.splitByPaymentCurrency(100.0, 40.0, emptyList(), true))
    }

    @Test fun licenceStatesNeverActiveWithoutAValidSignature() {
        val far = System.currentTimeMillis() + 86_400_000L
        // The expiry is a day ahead, so an empty or tampered signature is the only thing that can
        // make these INVALID.
        assertEquals(LicenseCrypto.State.INVALID, ventasLicenseState(VentasLicense("C", "1", 0L, far, "")))
        assertEquals(LicenseCrypto.State.INVALID, ventasLicenseState(VentasLicense("C", "1", 0L, far, "MEUCIQDtampered")))
        assertEquals(LicenseCrypto.State.EXPIRED, LicenseCrypto.state(1000L, true, 2000L))
        assertEquals(LicenseCrypto.State.INVALID, LicenseCrypto.state(LicenseCrypto.UNSIGNED_CUTOFF_MS + 1, null, 0L))
        // A timestamp with trailing text after the zone must be rejected rather than parsed up to
        // the "Z".
        assertNull(LicenseCrypto.parseIsoOrNull("2026-01-01T00:00:00.000Zjunk"))
        // the clock never moves back
        val mark = LicenseClock.effectiveNow(far)
        assertEquals(mark, LicenseClock.effectiveNow(far - 5000L))
    }

    @Test fun saleReceiptAndDailyReportComposition() {
        val company = CompanyEntity(name = "Tienda", phone = "", address = "Calle 1", taxId = "J-1", receiptTopText = "BIENVENIDO")
        // The total of 116 includes tax and 120 was tendered, which gives the subtotal, IVA and
        // change lines checked below.
        val sale = SaleEntity(orderNo = "T1-000042", customerName = "Ana", salesperson = null, total = 116.0, paidAmount = 120.0,
            paymentMethod = null, note = null, saleDate = "2026-12-16", createdAt = 0L, currency = "BS")
        val items = listOf(SaleItemEntity(saleId = 1, productId = 1, productName = "Cafe", unitPrice = 58.0, cost = 30.0, quantity = 2, taxed = true))
        val pays = listOf(SalePaymentEntity(saleId = 1, method = "Efectivo", currency = "BS", amount = 120.0))
        val lines = NetworkPrinter.receiptPreviewLines(company, sale, items, pays)
        val text = lines.map { it.text.trim() }
        assertTrue(lines.first { it.text.contains("BIENVENIDO") }.let { it.tall && it.align == RcAlign.CENTER })
        // The order number "T1-000042" is printed as its last five digits.
        assertTrue("Nro: 00042" in text)
        // 116 / 1.16 = 100.00 before tax and 16.00 of IVA at the 16% rate from setUp; the change
        // is 120 - 116 = 4.00.
        assertTrue(text.any { it.startsWith("Subtotal") && it.endsWith("Bs100.00") })
        assertTrue(text.any { it.startsWith("IVA (16%)") && it.endsWith("Bs16.00") })
        assertTrue(text.any { it.startsWith("Cambio") && it.endsWith("Bs4.00") })
        // Every preview line must fit the 48-column width.
        assertTrue(lines.all { it.text.length <= 48 })

        val report = DailyFinancialReport("2026-12-16", 3, 200.0, 100.0, 2.0, 50.0, 0.0, 50.0, 0.0,
            listOf(MethodTotal("Zelle", 0.0, 5.0)), listOf(TopSold("Cafe", 3)))
        // The report bytes are decoded as GBK to search for text, and the method line for Zelle is
        // expected to carry the foreign symbol.
        val bytes = String(NetworkPrinter.buildDailyReport(company, report), charset("GBK"))
        assertTrue(bytes.contains("Fecha: 2026-12-16"))
        assertTrue(bytes.contains("TOP 1"))
        assertTrue(bytes.contains("$ (Zelle)"))
        assertNotEquals(-1, bytes.indexOf("Efectivo"))
    }
}
