/*
 * Starts loopback stubs on demand and points the app at them through system properties, then sets
 * up the app's stores in the same way MainActivity does. Each stub is lazy, so it starts and sets
 * its property on first access. pairedServer builds on initStores to pair this terminal with a
 * fresh main-server stub. The two rule extensions poll the compose tree for up to 30 seconds.
 */
package com.ralleria.ventas

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.ralleria.ventas.data.AppRes
import com.ralleria.ventas.data.LicenseClock
import com.ralleria.ventas.data.LicenseStore
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.SettingsStore
import com.ralleria.ventas.data.TerminalConfig
import com.ralleria.ventas.net.MainAppClient
import com.ralleria.ventas.net.pairRequest
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import stubs.LicenseServerStub
import stubs.MainServerStub
import stubs.PrinterStub
import stubs.UpdateServerStub

/** The stand-ins of stubs/ on loopback, and the app's stores set up as MainActivity does. */
object TestServers {
    /**
     * The property is set right after the stub has its port. It therefore exists only from the
     * first read of license onward.
     */
    val license: LicenseServerStub by lazy {
        LicenseServerStub().also { System.setProperty("ventas.license.url", "http://127.0.0.1:${it.port}/") }
    }
    /**
     * A temporary directory for the update stub to serve from.
     */
    val updateDir: File by lazy { Files.createTempDirectory("updates").toFile() }
    val update: UpdateServerStub by lazy {
        UpdateServerStub(updateDir).also { System.setProperty("ventas.update.url", "http://127.0.0.1:${it.port}") }
    }
    /**
     * The printer stub writes its jobs into its own temporary directory.
     */
    val printer: PrinterStub by lazy { PrinterStub(Files.createTempDirectory("jobs").toFile()) }

    fun context(): Context = ApplicationProvider.getApplicationContext()

    fun initStores() {
        val ctx = context()
        AppRes.init(ctx); PairingStore.init(ctx); SettingsStore.init(ctx)
        MainAppClient.init(); LicenseStore.init(ctx); LicenseClock.init(ctx)
        // Reading both properties forces the licence and update stubs to start, so their URLs are
        // set before anything asks for them.
        license; update
    }

    /** A fresh main-server stand-in with this terminal paired to it and its config loaded. */
    fun pairedServer(): MainServerStub {
        // The stores must be initialised first, because the pairing below is saved through
        // PairingStore.
        initStores()
        val server = MainServerStub()
        runBlocking {
            // Pairs using the stub's own binding code, with null as the second argument.
            val res = MainAppClient.api("127.0.0.1", server.port).pair(pairRequest(server.bindingCode, null))
            // Stores the host, port, terminal id, name and token that the stub returned.
            PairingStore.save("127.0.0.1", server.port, res.terminalId, res.name, res.token)
            // The refresh runs after the save, so it loads the config using the new pairing.
            TerminalConfig.refresh()
        }
        return server
    }
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(30_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [condition] holds, letting the main thread run the app's coroutines between checks. */
fun ComposeTestRule.waitUntilSettled(condition: () -> Boolean) = waitUntil(30_000) { waitForIdle(); condition() }
