/*
 * Tests the sales list and the sale detail against a paired stub server that already holds one
 * sale, made while the test class is constructed. openSale renders SalesScreen, finds that sale by
 * its order number and its total, and opens it. The tests then check the receipt preview, printing
 * to the stub printer with the drawer kick, and a password-guarded return.
 */
package com.ralleria.ventas.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ralleria.ventas.TestServers
import com.ralleria.ventas.waitForText
import com.ralleria.ventas.data.PaymentInput
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.SaleInput
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.ui.sales.SalesScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MainServerStub
import stubs.PrinterStub

// Default screen: Robolectric freezes a text field in a dialog under a screen-size qualifier (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class SalesTabTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val server: MainServerStub = TestServers.pairedServer()
    /**
     * Products 1 and 2 cost 58 and 232, so the sale totals 290, which openSale looks for in the
     * list.
     */
    private val orderNo = runBlocking {
        RemoteRepository.createSale("Ana Pérez", "V-12345678", "", "", "", payments = listOf(PaymentInput(0, "Efectivo", "BS", 300.0)),
            items = listOf(SaleInput(1, 1), SaleInput(2, 1)))
    }

    @After fun tearDown() = server.stop()

    private fun waitFor(text: String) = rule.waitForText(text)

    private fun openSale() {
        rule.setContent { SalesScreen(onConnectionLost = {}) }
        waitFor(orderNo)
        rule.onNodeWithText("Bs290.00").assertExists()
        rule.onNodeWithText(orderNo).performClick()
        waitFor("Café molido 500g")
    }

    @Test fun theListOpensASaleWhosePreviewMatchesIt() {
        openSale()
        rule.onNodeWithText("V-12345678", substring = true).assertExists()
        rule.onNodeWithText("預覽收據").performScrollTo().performClick()
        waitFor("收據預覽")
        // The first order of a fresh server is numbered 00001, and "Cantidad: 2" is expected in
        // the preview whichever paper width is selected.
        rule.onNodeWithText("Nro: 00001").assertExists()
        rule.onNodeWithText("RAZON SOCIAL: Ana Pérez").assertExists()
        rule.onNodeWithText("Cantidad: 2").assertExists()
        rule.onNodeWithText("58mm").performClick()
        rule.onNodeWithText("Cantidad: 2").assertExists()
    }

    @Test fun theReceiptReachesThePrinter() {
        val printer: PrinterStub = TestServers.printer
        SettingsStore.setNetworkPrinter("127.0.0.1", printer.port, "Caja", "80")
        // Turning on the drawer option makes the printed job carry the ESC p drawer-kick sequence,
        // 0x1B 0x70, checked at the end.
        SettingsStore.setOpenDrawerOnPrint(true)
        val before = printer.jobs.size
        openSale()
        rule.onNodeWithText("列印收據").performScrollTo().performClick()
        waitFor("已送出列印")
        // The stub's job list is read under its own lock, and only a job added after this test's
        // count is looked at.
        rule.waitUntil(5_000) { synchronized(printer.jobs) { printer.jobs.size > before } }
        val job = printer.jobs.last()
        val text = PrinterStub.textOf(job)
        assertTrue(text.any { it.startsWith("Total") && it.endsWith("Bs290.00") })
        assertTrue(text.contains("Café molido 500g"))
        assertTrue(job.toList().windowed(2).contains(listOf<Byte>(0x1B, 0x70)))
    }

    @Test fun aReturnTakesTheManagerPassword() {
        openSale()
        rule.onNodeWithText("退貨").performScrollTo().performClick()
        // A wrong password shows an error and leaves the dialog open for a second try with the
        // right one.
        rule.onNode(hasSetTextAction()).performTextReplacement("0000")
        rule.onNodeWithText("確定").performClick()
        waitFor("密碼錯誤")
        rule.onNode(hasSetTextAction()).performTextReplacement("2468")
        rule.onNodeWithText("確定").performClick()
        waitFor("Bs290.00")
        waitFor("已退貨")
        assertEquals(true, runBlocking { RemoteRepository.sales().first().returned })
    }
}
