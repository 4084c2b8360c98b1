/*
 * Runs RemoteRepository and the pairing, licence and update clients against a stub main server and
 * a stub licence server from TestServers. Each test starts with a freshly paired server whose
 * stock and passwords are known, and setUp and tearDown bracket that server per test. The tests
 * check that sales change stock and movements, that server rejections become typed exceptions with
 * codes and messages, that returns are guarded by a password lock, and that the update files
 * placed in TestServers.updateDir can be fetched and installed.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.BuildConfig
import com.ralleria.ventas.TestServers
import com.ralleria.ventas.data.ActivateBody
import com.ralleria.ventas.data.ApiException
import com.ralleria.ventas.data.AppUpdate
import com.ralleria.ventas.data.NotFoundException
import com.ralleria.ventas.data.PairingStore
import com.ralleria.ventas.data.PaymentInput
import com.ralleria.ventas.data.RemoteRepository
import com.ralleria.ventas.data.ReturnRejectedException
import com.ralleria.ventas.data.SaleInput
import com.ralleria.ventas.data.SaleRejectedException
import com.ralleria.ventas.data.TerminalConfig
import com.ralleria.ventas.data.UnauthorizedException
import com.ralleria.ventas.data.isNewer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenseServerStub
import stubs.MainServerStub

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private lateinit var server: MainServerStub

    @Before fun setUp() { server = TestServers.pairedServer() }
    @After fun tearDown() = server.stop()

    /**
     * Returns the exception when it is of type E and rethrows any other exception; if nothing is
     * thrown, it fails. The final throw only gives the function a non-returning end, because fail
     * is declared to return Unit.
     */
    private inline fun <reified E : Exception> thrown(block: () -> Unit): E {
        try { block() } catch (e: Exception) { if (e is E) return e; throw e }
        fail("no ${E::class.simpleName}"); throw AssertionError()
    }

    /**
     * Sells qty units of product 1 and pays the whole amount in cash in Bs as slot 0; it returns
     * the order number.
     */
    private fun sell(qty: Int, pay: Double) = runBlocking {
        RemoteRepository.createSale("Ana", "V-1", "", "", "", payments = listOf(PaymentInput(0, "Efectivo", "BS", pay)),
            items = listOf(SaleInput(1, qty)))
    }

    @Test fun pairingKeepsTheTerminalWithItsPreviousToken() = runBlocking<Unit> {
        val first = PairingStore.terminalId()
        PairingStore.clear()
        // The proof is built from the id and token that clear() kept as the "last" values, so the
        // server can recognise the same terminal again.
        val proof = pairProof(PairingStore.lastTerminalId(), PairingStore.lastToken())
        val again = MainAppClient.api("127.0.0.1", server.port).pair(pairRequest(server.bindingCode, proof))
        assertEquals(first, again.terminalId)
        // Without a proof, the same binding code creates a new terminal id.
        val other = MainAppClient.api("127.0.0.1", server.port).pair(pairRequest(server.bindingCode, null))
        assertNotEquals(first, other.terminalId)
        // Pairing installs the server's configuration, which has slot 3 named "Biopago" and a
        // top-N of 5, unlike the local defaults.
        assertEquals("Biopago", TerminalConfig.require().methods[3])
        assertEquals(5, TerminalConfig.require().reportTopN)
    }

    @Test fun saleIsStoredAndStockGoesDown() = runBlocking<Unit> {
        // Two units at 58 make 116, and the stub's stock of 40 falls to 38.
        val orderNo = sell(2, 120.0)
        val sale = RemoteRepository.sales().first()
        assertEquals(orderNo, sale.orderNo)
        assertEquals(116.0, sale.total, 1e-9)
        assertEquals(38, RemoteRepository.products().first { it.id == 1L }.stock)
        assertEquals("sale:$orderNo", RemoteRepository.movementRecords().first().note)
        assertEquals(2, RemoteRepository.saleDetail(sale.id)!!.second.single().quantity)
        assertEquals(listOf(120.0), RemoteRepository.salePayments(sale.id).map { it.amount })
    }

    @Test fun rejectionsAreMappedToTheirMessages() = runBlocking<Unit> {
        // Asking for 99 units exceeds the stock of 40, so the message is expected to name the
        // product and the stock that remains.
        val short = thrown<SaleRejectedException> { sell(99, 99999.0) }
        assertEquals("STOCK_SHORT", short.errorCode)
        assertTrue(short.message!!.contains("Harina PAN 1kg") && short.message!!.contains("40"))
        // Paying 10 against a total of 58 is refused because the payments do not add up.
        assertEquals("BAD_PAY_SUM", thrown<SaleRejectedException> { sell(1, 10.0) }.errorCode)
        assertNull(RemoteRepository.saleDetail(999))
        thrown<NotFoundException> { runBlocking { RemoteRepository.returnSale(999, "x") } }
        // Saving a wrong token while keeping the same host and port makes every authenticated call
        // fail as unauthorized.
        PairingStore.save("127.0.0.1", server.port, 1, "x", "stale-token")
        thrown<UnauthorizedException> { runBlocking { RemoteRepository.products() } }
        thrown<UnauthorizedException> { runBlocking { TerminalConfig.refresh() } }
        thrown<UnauthorizedException> { sell(1, 100.0) }
    }

    @Test fun returnChecksPasswordLockAndRepeat() = runBlocking<Unit> {
        sell(1, 58.0)
        val id = RemoteRepository.sales().first().id
        // A wrong password fails before any stock is restored; the right one, "2468", puts the
        // stock back to 40 and marks the sale returned.
        val bad = thrown<ReturnRejectedException> { runBlocking { RemoteRepository.returnSale(id, "0000") } }
        assertEquals("BAD_PW", bad.errorCode)
        RemoteRepository.returnSale(id, "2468")
        assertEquals(40, RemoteRepository.products().first { it.id == 1L }.stock)
        assertEquals(true, RemoteRepository.saleDetail(id)!!.first.returned)
        assertEquals("ALREADY_RETURNED", thrown<ReturnRejectedException> { runBlocking { RemoteRepository.returnSale(id, "2468") } }.errorCode)
        // Two more wrong attempts follow the earlier "0000", and the next attempt is reported as
        // LOCKED with a positive wait in seconds that the message also shows.
        repeat(2) { thrown<ReturnRejectedException> { runBlocking { RemoteRepository.returnSale(id, "1") } } }
        val locked = thrown<ReturnRejectedException> { runBlocking { RemoteRepository.returnSale(id, "1") } }
        assertEquals("LOCKED", locked.errorCode)
        assertTrue(locked.lockedSeconds > 0)
        assertTrue(locked.message!!.contains(locked.lockedSeconds.toString()))
    }

    @Test fun activationIsRefusedByTheLicenceServer() = runBlocking<Unit> {
        // The licence stub refuses every activation, and apiCall surfaces the stub's refusal text
        // as the ApiException message.
        val e = thrown<ApiException> { runBlocking { apiCall { LicenseClient.service.activate(ActivateBody("ABC", "1")) } } }
        assertEquals(LicenseServerStub.REFUSAL, e.message)
    }

    @Test fun updateCheckAndDownload() = runBlocking<Unit> {
        // With no latest.json in the update directory, the check finds nothing.
        assertNull(AppUpdate.fetchLatest())
        TestServers.updateDir.resolve("latest.json").writeText("""{"versionCode":6,"versionName":"1.5","note":"n"}""")
        // The APK is 20000 bytes, so the length check and the final progress of 100 show that the
        // whole file was read.
        TestServers.updateDir.resolve("app.apk").writeBytes(ByteArray(20000) { it.toByte() })
        val info = AppUpdate.fetchLatest()!!
        assertTrue(isNewer(info, BuildConfig.VERSION_CODE))
        var percent = 0
        val apk = AppUpdate.downloadApk(TestServers.context()) { percent = it }
        assertEquals(20000L, apk.length())
        assertEquals(100, percent)
        // The install intent must carry the Android package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", AppUpdate.installIntent(TestServers.context(), apk).type)
    }
}
