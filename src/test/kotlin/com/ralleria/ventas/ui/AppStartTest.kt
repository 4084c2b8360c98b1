/*
 * Drives the app's start-up screens through Compose on a Robolectric activity: the licence gate,
 * the language picker, pairing by scanning a QR code, and the connection gate. Scanning is
 * simulated by feedQr, which draws a QR code into a preview frame and hands it to the shadow of
 * the camera that the pair screen opened. Pairing and gate tests start their own paired stub
 * server, change PairingStore directly to make the token valid or stale, and stop the server at
 * the end.
 */
package com.ralleria.ventas.ui

import android.Manifest
import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralleria.ventas.MainActivity
import com.ralleria.ventas.TestServers
import com.ralleria.ventas.waitUntilSettled
import com.ralleria.ventas.waitForText
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.TerminalQr
import com.ralleria.ventas.ui.scan.scannerCamera
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.LicenseServerStub

/** A camera frame (NV21) that shows [text] as a QR code. */
@Suppress("DEPRECATION")
fun feedQr(text: String) {
    // scannerCamera is set only while the scan screen holds the camera open, so this must run
    // after the scan button has been pressed.
    val camera = scannerCamera!!
    val size = camera.parameters.previewSize
    val (w, h) = size.width to size.height
    // The code is drawn as a square whose side is the shorter frame side, so it fits inside the
    // frame.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, minOf(w, h), minOf(w, h))
    // NV21 holds w*h luma bytes followed by w*h/2 chroma bytes; 0x80 sets the chroma to neutral
    // grey, so only the luma pass below draws the code.
    val frame = ByteArray(w * h * 3 / 2) { 0x80.toByte() }
    // Dark modules get luma 0 and everything else gets -1, which is 0xFF or white, so the code
    // sits in the top-left corner of a white frame.
    for (y in 0 until h) for (x in 0 until w) frame[y * w + x] = if (x < m.width && y < m.height && m[x, y]) 0 else -1
    shadowOf(camera).invokePreviewCallback(frame)
}

@Config(qualifiers = "w411dp-h891dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * Reading TestServers.license brings the licence stub into being before any test reaches the
     * activation step.
     */
    init { TestServers.license }

    @Test fun withoutALicenceTheGateAsksForActivationAndTheServerRefuses() {
        // Each press with a field left empty shows a prompt; once both fields are filled, the
        // stub's refusal appears and the gate asks again for both values.
        rule.onNodeWithText("啟用").performClick()
        rule.onNodeWithText("請輸入公司編號").assertExists()
        rule.onNodeWithText("公司編號").performTextInput("1001")
        rule.onNodeWithText("啟用").performClick()
        rule.onNodeWithText("請輸入啟用碼").assertExists()
        rule.onNodeWithText("啟用碼").performTextInput("abcd-1234")
        rule.onNodeWithText("啟用").performClick()
        rule.waitForText(LicenseServerStub.REFUSAL)
        rule.onNodeWithText("請輸入公司編號與啟用碼").assertExists()
    }

    @Test fun theLanguageChoiceChangesTheStrings() {
        // Each language is picked from the label shown in the language that was chosen before, so
        // every step also checks the previous switch.
        rule.onNodeWithText("語言").performClick()
        rule.onNodeWithText("Español").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Activar").assertExists()
        rule.onNodeWithText("Idioma").performClick()
        rule.onNodeWithText("简体中文").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("启用").assertExists()
        rule.onNodeWithText("语言").performClick()
        rule.onNodeWithText("繁體中文").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("啟用").assertExists()
    }

    @Test fun pairingFromAScannedQrStoresThePairing() {
        val server = TestServers.pairedServer()
        PairingStore.clear()
        val app = rule.activity.application as Application
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var paired = false
        // The pair screen replaces the activity's content, so the test bypasses the licence gate
        // and reports pairing through the paired flag.
        rule.activity.runOnUiThread { rule.activity.setContent { PairScreen(onPaired = { paired = true }) } }
        fun scan(text: String) {
            rule.onNodeWithText("掃描配對").performClick()
            rule.waitForIdle()
            rule.runOnUiThread { feedQr(text) }
            rule.waitForIdle()
        }
        // Plain text is rejected locally, a well-formed payload with a wrong code is rejected by
        // the server, and only the server's own payload completes the pairing.
        scan("not a pairing code")
        rule.onNodeWithText("這不是主機的配對 QR 碼").assertExists()
        scan(TerminalQr.payload("127.0.0.1", server.port, "WRONG"))
        rule.waitForText("配對失敗，請確認配對碼")
        scan(server.qrPayload())
        rule.waitUntilSettled { paired }
        assertTrue(PairingStore.isPaired)
        assertEquals(server.port, PairingStore.port())
        server.stop()
    }

    @Test fun theGateOffersRetryAndRepair() {
        val server = TestServers.pairedServer()
        val token = PairingStore.token()
        // Saving a stale token makes the gate's first attempt fail; restoring the real token
        // before pressing retry lets the second attempt connect.
        PairingStore.save("127.0.0.1", server.port, PairingStore.terminalId(), "x", "stale")
        var connected = false
        var repaired = false
        rule.activity.runOnUiThread {
            rule.activity.setContent { ConnectionGate(onConnected = { connected = true }, onRepair = { repaired = true }) }
        }
        rule.waitForText("連線失敗")
        PairingStore.save("127.0.0.1", server.port, PairingStore.terminalId(), "x", token)
        rule.onNodeWithText("重試").performClick()
        rule.waitUntilSettled { connected }
        PairingStore.save("127.0.0.1", server.port, PairingStore.terminalId(), "x", "stale")
        rule.activity.runOnUiThread {
            rule.activity.setContent { ConnectionGate(onConnected = {}, onRepair = { repaired = true }) }
        }
        // With the stale token back, the repair button must both run onRepair and clear the
        // pairing.
        rule.waitForText("重新配對")
        rule.onNodeWithText("重新配對").performClick()
        assertTrue(repaired)
        assertFalse(PairingStore.isPaired)
        server.stop()
    }
}
