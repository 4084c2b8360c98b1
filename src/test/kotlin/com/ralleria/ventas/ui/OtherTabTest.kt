/*
 * Exercises the "other" settings tab against a paired stub server: binding a network printer, the
 * report top-N, the receipt logo, re-pairing and the update check. Each test renders OtherScreen
 * with an onRescan that clears PairingStore and sets a flag, then reads the results back from
 * SettingsStore, PairingStore or the receipt bytes. The server is created for each test instance
 * and stopped in tearDown.
 */
package com.ralleria.ventas.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ralleria.ventas.TestServers
import com.ralleria.ventas.waitUntilSettled
import com.ralleria.ventas.waitForText
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.print.NetworkPrinter
import com.ralleria.ventas.print.ReceiptLogo
import com.ralleria.ventas.ui.other.OtherScreen
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MainServerStub
import stubs.PrinterStub

// Robolectric freezes a text field in a dialog under a screen-size qualifier (robolectric#8460): default screen.
@RunWith(RobolectricTestRunner::class)
class OtherTabTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(Dispatchers.Main)
    private val server: MainServerStub = TestServers.pairedServer()
    private var rescanned = false

    @After fun tearDown() = server.stop()

    private fun show() = rule.setContent { OtherScreen(onRescan = { PairingStore.clear(); rescanned = true }) }

    private fun waitFor(text: String) = rule.waitForText(text)

    @Test fun aNetworkPrinterIsBoundByIp() {
        show()
        // The dialog's address, port and 58mm paper choice are saved to SettingsStore only when it
        // is confirmed, and the address then shows on the tab.
        rule.onNodeWithText("印表機").performClick()
        rule.onNodeWithText("IP 位址").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("連接埠").performTextReplacement("9101")
        rule.onNodeWithText("58mm").performClick()
        rule.onNodeWithText("確定").performClick()
        assertEquals("127.0.0.1", SettingsStore.printerAddress())
        assertEquals(9101, SettingsStore.printerPort())
        assertEquals("58", SettingsStore.printerPaper())
        rule.onNodeWithText("127.0.0.1", substring = true).assertExists()
    }

    @Test fun theReportTopIsStored() {
        show()
        rule.onNodeWithText("報表熱銷筆數").performClick()
        // The last clickable node is taken to be the dialog's confirm button.
        rule.onNode(hasSetTextAction()).performTextReplacement("12")
        rule.onAllNodes(hasClickAction()).onLast().performClick()
        assertEquals(12, SettingsStore.reportTopN())
        rule.onNodeWithText("12").assertExists()
    }

    @Test fun theAppIconLogoReachesTheReceiptBytes() {
        show()
        rule.onNodeWithText("收據 Logo").performClick()
        // Saving the app icon as the logo runs asynchronously, so the test waits for the file and
        // then for the option that follows it on screen.
        rule.onNodeWithText("使用 App 圖示").performClick()
        rule.waitUntilSettled { ReceiptLogo.exists(TestServers.context()) }
        waitFor("反白")
        val sale = SaleEntity(orderNo = "T1-000001", customerName = null, salesperson = null, total = 10.0, paidAmount = 10.0,
            paymentMethod = null, note = null, saleDate = "2026-12-16", createdAt = 0L)
        val bytes = NetworkPrinter.buildReceipt(null, sale, emptyList(), emptyList())
        // 0x1D 0x76 0x30 is the ESC/POS raster-image command, so finding it shows that the saved
        // logo is printed on a receipt built with no company.
        val raster = bytes.toList().windowed(3).indexOf(listOf<Byte>(0x1D, 0x76, 0x30))
        assertTrue(raster >= 0)
        assertTrue(PrinterStub.textOf(bytes).any { it.startsWith("Total") })
    }

    @Test fun rePairingConfirmsThenClearsThePairing() {
        show()
        // The first press only asks for confirmation; the pairing is cleared only by the
        // confirming click.
        rule.onNodeWithText("重新配對").performClick()
        assertFalse(rescanned)
        rule.onAllNodes(hasClickAction()).onLast().performClick()
        assertTrue(rescanned)
        assertFalse(PairingStore.isPaired)
    }

    @Test fun aNewerVersionIsFound() {
        // versionCode 6 has to be newer than the installed build for the update prompt to appear.
        TestServers.updateDir.resolve("latest.json").writeText("""{"versionCode":6,"versionName":"1.5","note":null}""")
        show()
        rule.onNodeWithText("檢查更新").performClick()
        waitFor("有新版本 1.5")
        rule.onNodeWithText("立即更新").assertExists()
    }
}
