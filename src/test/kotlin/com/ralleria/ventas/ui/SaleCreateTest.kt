/*
 * Drives sale creation through the Compose screens against a paired stub server: scanning product
 * codes and typing quick-sale amounts into the search field, paying, and checking out. The helpers
 * enter text and submit it with the IME action, set the payment amount, and scroll the sale list
 * until an error line at its end shows. Each test then checks the stored sale, its items, its
 * payments and the stock through RemoteRepository, or checks the messages on screen.
 */
package com.ralleria.ventas.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralleria.ventas.TestServers
import com.ralleria.ventas.waitUntilSettled
import com.ralleria.ventas.waitForText
import com.ralleria.ventas.data.PaymentInput
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.SaleInput
import com.ralleria.ventas.ui.sales.SaleCreateScreen
import com.ralleria.ventas.ui.sales.SalesScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MainServerStub

@Config(qualifiers = "w411dp-h891dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class SaleCreateTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val server: MainServerStub = TestServers.pairedServer()
    private var done = false

    @After fun tearDown() = server.stop()

    private fun waitFor(text: String) = rule.waitForText(text)

    private fun start() {
        rule.setContent { SaleCreateScreen(onDone = { done = true }, onCancel = {}, onConnectionLost = {}) }
        // The search field appearing is the sign that the screen has loaded and is ready for
        // input.
        waitFor("Buscar producto")
    }

    private fun enter(text: String) {
        rule.onNodeWithText("Buscar producto").performTextReplacement(text)
        rule.onNodeWithText("Buscar producto").performImeAction()
    }

    /** Waits until [text] shows, scrolling the sale's list to it: the error line is the list's last item. */
    private fun scrollUntilShown(text: String) = rule.waitUntil(30_000) {
        // performScrollToNode throws while the text is not in the list yet, so the failure is
        // counted as "not yet" and the scroll is retried.
        runCatching { rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun pay(amount: String) {
        rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("金額"))
        rule.onNodeWithText("金額").performTextReplacement(amount)
    }

    @Test fun aCartWithAQuickLinePaidInCashIsStored() {
        rule.setContent { SalesScreen(onConnectionLost = {}) }
        waitFor("新增銷售")
        rule.onNodeWithText("新增銷售").performClick()
        waitFor("Buscar producto")
        rule.onNodeWithText("Buscar producto").assertIsFocused()
        // The search field is focused on arrival, so the first code is typed straight into the
        // focused node; together with the later enter() this adds two units of product 1.
        rule.onNode(isFocused()).performTextInput("7591002000011")
        rule.onNode(isFocused()).performImeAction()
        enter("7591002000011")
        enter("7591002000028")
        // "100+" asks for a taxed quick-sale line of 100, which appears as "Varios con IVA".
        enter("100+")
        waitFor("Varios con IVA")
        pay("500")
        rule.onNodeWithText("結帳").performClick()
        waitFor("T1-000001")
        val sale = runBlocking { RemoteRepository.sales().first() }
        // 2 × 58 + 232 + 100 = 448; the quick line takes no stock, so only products 1 and 2 go
        // down, from 40 to 38 and from 12 to 11.
        assertEquals(58.0 * 2 + 232.0 + 100.0, sale.total, 1e-9)
        val items = runBlocking { RemoteRepository.saleDetail(sale.id)!!.second }
        assertTrue(items.any { it.productName == "Varios con IVA" && it.unitPrice == 100.0 })
        val stock = runBlocking { RemoteRepository.products() }.associate { it.id to it.stock }
        assertEquals(38, stock[1L])
        assertEquals(11, stock[2L])
    }

    @Test fun quantitiesStayWithinStockAndTheServersRefusalKeepsTheCart() {
        start()
        repeat(3) { enter("7591002000035") }
        // Product 3 has 3 in stock, so the fourth scan is refused with the stock that remains.
        enter("7591002000035")
        waitFor("Aceite 1L 庫存不足（剩 3）")
        // A sale made behind the screen's back takes one unit, so the cart of 3 is refused by the
        // server at checkout, which now reports 2 left.
        runBlocking {
            RemoteRepository.createSale("", "", "", "", "", payments = listOf(PaymentInput(0, "Efectivo", "BS", 174.0)),
                items = listOf(SaleInput(3, 1)))
        }
        rule.onNodeWithText("結帳").performClick()
        scrollUntilShown("Aceite 1L 庫存不足（剩 2）")
        assertFalse(done)
        // The cart and its total of 3 × 174 = 522 stay on screen after the refusal, and onDone is
        // not called.
        rule.onNodeWithText("Bs522.00", substring = true).assertExists()
    }

    @Test fun aForeignCurrencyTicketPaidInDollars() {
        start()
        rule.onNodeWithText("美元").performClick()
        enter("7591002000028")
        // 232 / 40 = 5.80 in dollars; paying $6 is stored as 6 × 40 = 240 in paidAmount, with the
        // payment's currency kept as USD.
        waitFor("$5.80")
        pay("6")
        rule.onNodeWithText("結帳").performClick()
        rule.waitUntilSettled { done }
        val sale = runBlocking { RemoteRepository.sales().first() }
        assertEquals("USD", sale.currency)
        assertEquals(240.0, sale.paidAmount, 1e-9)
        assertEquals(listOf("USD"), runBlocking { RemoteRepository.salePayments(sale.id) }.map { it.currency })
    }

    @Test fun quickSaleInputErrorsAreShown() {
        start()
        // 0 is an invalid amount, 301 exceeds the quick-sale limit, and 300 is accepted as an
        // exempt line because of the "-" suffix.
        enter("0+")
        waitFor("金額無效")
        enter("301-")
        waitFor("金額超過上限")
        enter("300-")
        waitFor("Varios exento")
        enter("no such code")
        waitFor("找不到相符的商品")
    }
}
