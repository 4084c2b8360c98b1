/*
 * Checks the home tabs, the dashboard and the warehouse movements against a paired stub server.
 * Sales are made directly through RemoteRepository before a screen is rendered, so the screen
 * loads them on its first fetch; the daily report goes to a PrinterStub whose job list is read
 * under its lock. The server is created for each test instance and stopped in tearDown.
 */
package com.ralleria.ventas.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralleria.ventas.TestServers
import com.ralleria.ventas.waitForText
import com.ralleria.ventas.data.PaymentInput
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.SaleInput
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.ui.dashboard.DashboardScreen
import com.ralleria.ventas.ui.warehouse.WarehouseScreen
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MainServerStub
import stubs.PrinterStub

@Config(qualifiers = "w411dp-h891dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val server: MainServerStub = TestServers.pairedServer()

    @After fun tearDown() = server.stop()

    private fun waitFor(text: String) = rule.waitForText(text)

    /**
     * Two units of product 1 at 58 make 116, paid in cash in Bs as slot 0.
     */
    private fun sellTwoHarina(): String = runBlocking {
        RemoteRepository.createSale("", "", "", "", "", payments = listOf(PaymentInput(0, "Efectivo", "BS", 116.0)),
            items = listOf(SaleInput(1, 2)))
    }

    @Test fun theHomeTabsSwitch() {
        rule.setContent { HomeScreen(onConnectionLost = {}, onRescan = {}) }
        waitFor("今日銷售")
        rule.onNodeWithText("倉庫").performClick()
        waitFor("沒有異動紀錄")
        rule.onNodeWithText("總覽").performClick()
        waitFor("今日銷售")
    }

    @Test fun dashboardShowsTheDayAndTogglesLowStock() {
        sellTwoHarina()
        rule.setContent { DashboardScreen(onConnectionLost = {}) }
        waitFor("今日銷售")
        rule.onNodeWithText("116.00").assertExists()
        rule.onNodeWithText("Harina PAN 1kg", substring = true).assertExists()
        // Aceite and Jabón are expected to be hidden until the low-stock toggle is on.
        rule.onNodeWithText("Aceite 1L").assertDoesNotExist()
        rule.onNodeWithText("低庫存").performClick()
        rule.onNodeWithText("Aceite 1L").assertExists()
        rule.onNodeWithText("Jabón en barra").assertExists()
    }

    @Test fun theDailyReportPrintsOnTheSavedPrinterWithItsTopSellers() {
        sellTwoHarina()
        runBlocking {
            // Adding product 2 at 232, paid through slot 2, brings the day's total to 116 + 232 =
            // 348.
            RemoteRepository.createSale("", "", "", "", "", payments = listOf(PaymentInput(2, "Punto Venta", "BS", 232.0)),
                items = listOf(SaleInput(2, 1)))
        }
        // With the top set to 1, only the best seller, Harina with 2 units, is printed, and Café
        // molido with 1 unit is left out.
        SettingsStore.setReportTopN(1)
        val printer: PrinterStub = TestServers.printer
        SettingsStore.setNetworkPrinter("127.0.0.1", printer.port, "Caja", "80")
        val before = printer.jobs.size
        rule.setContent { DashboardScreen(onConnectionLost = {}) }
        waitFor("列印今日報表")
        rule.onNodeWithText("列印今日報表").performClick()
        waitFor("已送出列印")
        rule.waitUntil(5_000) { synchronized(printer.jobs) { printer.jobs.size > before } }
        val text = PrinterStub.textOf(printer.jobs.last())
        assertTrue(text.any { it.startsWith("TOTAL") && it.endsWith("Bs348.00") })
        assertTrue(text.any { it.trim() == "TOP 1" })
        assertTrue(text.any { it.startsWith("Harina PAN 1kg") && it.endsWith("2") })
        assertTrue(text.none { it.startsWith("Café molido") })
    }

    @Test fun warehouseFiltersByType() {
        sellTwoHarina()
        // The sale and its return make two movements for Harina; filtering by return leaves one,
        // and showing all brings back both.
        runBlocking { RemoteRepository.returnSale(RemoteRepository.sales().first().id, "2468") }
        rule.setContent { WarehouseScreen(onConnectionLost = {}) }
        waitFor("Harina PAN 1kg")
        assertTrue(rule.onAllNodes(hasText("Harina PAN 1kg")).fetchSemanticsNodes().size == 2)
        rule.onAllNodes(hasText("退貨"))[0].performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("Harina PAN 1kg")).fetchSemanticsNodes().size == 1)
        rule.onNodeWithText("全部").performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("Harina PAN 1kg")).fetchSemanticsNodes().size == 2)
    }
}
