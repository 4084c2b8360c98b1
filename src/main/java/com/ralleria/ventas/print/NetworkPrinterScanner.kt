package com.ralleria.ventas.print

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.LinkedHashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Descubrimiento de impresoras de red (puerto 9100 por defecto) en la(s) subred(es) LOCALES,
 * leyendo las interfaces de red del dispositivo. Solo escanea subredes con prefijo >= /16.
 * El nombre se resuelve por SNMP solo de los IPs con el puerto abierto.
 */
object NetworkPrinterScanner {

    data class Device(val ip: String, val port: Int = 9100, val name: String? = null)

    /**
     * Each candidate IP gets its own coroutine on the IO dispatcher. A closed or silent host costs
     * at most timeoutMs, and all hosts are probed at once.
     */
    suspend fun discover(port: Int = 9100, timeoutMs: Int = 200): List<Device> = withContext(Dispatchers.IO) {
        val ips = localSubnetIps()
        if (ips.isEmpty()) return@withContext emptyList()
        coroutineScope {
            val open = ips.map { ip -> async { if (isOpen(ip, port, timeoutMs)) Device(ip, port) else null } }
                .awaitAll().filterNotNull()
            // Resolver nombre (SNMP) en paralelo, pero SOLO de los hosts abiertos.
            open.map { dev -> async { dev.copy(name = SnmpClient.printerName(dev.ip)) } }.awaitAll()
        }
    }

    private fun isOpen(ip: String, port: Int, timeout: Int): Boolean = try {
        // Any failure counts as closed: refused, timed out or unreachable. The use block closes
        // the socket after a successful connect.
        Socket().use { it.connect(InetSocketAddress(ip, port), timeout) }
        true
    } catch (_: Exception) { false }

    /** IPs de host de cada subred local (mismo rango de red), como máximo 2048 por interfaz. */
    private fun localSubnetIps(): List<String> {
        // The set removes IPs repeated across interfaces that share a subnet, and keeps them in
        // discovery order.
        val out = LinkedHashSet<String>()
        // If an exception is thrown partway through, the addresses already collected are still
        // returned.
        try {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp || nif.isLoopback) continue
                for (ifa in nif.interfaceAddresses) {
                    val a = ifa.address ?: continue
                    if (a !is Inet4Address || a.isLoopbackAddress) continue
                    val prefix = ifa.networkPrefixLength.toInt()
                    if (prefix < 16) continue // evita /0 o subredes gigantes
                    val addr = a.address
                    // Masking with 0xFF undoes sign extension of the signed bytes. The result is
                    // negative for first octets of 128 and above, which is why intToIp uses ushr.
                    val myInt = ((addr[0].toInt() and 0xFF) shl 24) or ((addr[1].toInt() and 0xFF) shl 16) or
                        ((addr[2].toInt() and 0xFF) shl 8) or (addr[3].toInt() and 0xFF)
                    val mask = -1 shl (32 - prefix)
                    val net = myInt and mask
                    // Example: /24 gives 256 - 2 = 254 hosts, net+1 to net+254. For /31 and /32
                    // the count is 0 or -1, so nothing is scanned.
                    val hostCount = (1 shl (32 - prefix)) - 2 // excluye red y broadcast
                    // On a /16, only net+1 through net+2048 are scanned (x.y.0.1 to x.y.8.0).
                    val cap = minOf(hostCount, 2048) // tope de seguridad
                    for (i in 1..cap) {
                        out.add(intToIp(net + i))
                    }
                }
            }
        } catch (_: Exception) { /* sin interfaces → vacío */ }
        return out.toList()
    }

    private fun intToIp(v: Int): String =
        "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"
}
