/*
 * Names a printer by sending an SNMP v1 GetRequest over UDP port 161 and pulling a printable
 * string out of the reply. printerName asks for sysName and falls back to sysDescr when that gives
 * null or blank; get builds the message with buildGet, which nests BER TLV pieces inside out via
 * writeLength and encodeOid, then hands the raw reply to parse. Each get opens and closes its own
 * socket, and any exception or timeout becomes null.
 */
package com.ralleria.ventas.print

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale

/** Lector SNMP v1 mínimo (solo GET de sysName/sysDescr) para nombrar impresoras. */
object SnmpClient {

    private val OID_SYS_NAME = intArrayOf(1, 3, 6, 1, 2, 1, 1, 5, 0)
    private val OID_SYS_DESCR = intArrayOf(1, 3, 6, 1, 2, 1, 1, 1, 0)

    /**
     * With no answer, the call can wait two timeouts, 300 ms each by default.
     */
    fun printerName(ip: String, timeoutMs: Int = 300): String? =
        get(ip, OID_SYS_NAME, timeoutMs)?.takeIf { it.isNotBlank() } ?: get(ip, OID_SYS_DESCR, timeoutMs)

    private fun get(ip: String, oid: IntArray, timeoutMs: Int): String? {
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val req = buildGet(oid)
                socket.send(DatagramPacket(req, req.size, InetAddress.getByName(ip), 161))
                val buf = ByteArray(2048)
                val resp = DatagramPacket(buf, buf.size)
                // Throws SocketTimeoutException after soTimeout, which the catch turns into null;
                // use closes the socket either way.
                socket.receive(resp)
                parse(resp.data, resp.length)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun buildGet(oid: IntArray): ByteArray {
        val oidB = encodeOid(oid)
        // A GET varbind is the OID (tag 6) followed by a NULL value (tag 5, length 0).
        val varbind = ByteArrayOutputStream().also { o ->
            o.write(6); writeLength(o, oidB.size); o.write(oidB); o.write(5); o.write(0)
        }.toByteArray()
        val varbindList = ByteArrayOutputStream().also { o ->
            o.write(0x30); writeLength(o, varbind.size); o.write(varbind)
        }.toByteArray()
        // Each field is an INTEGER with tag 2, length 1 and one value byte, so request-id is
        // always 1.
        val pdu = ByteArrayOutputStream().also { o ->
            o.write(2); o.write(1); o.write(1)          // request-id
            o.write(2); o.write(1); o.write(0)          // error-status
            o.write(2); o.write(1); o.write(0)          // error-index
            o.write(varbindList)
        }.toByteArray()
        val community = "public".toByteArray(Charsets.US_ASCII)
        val msg = ByteArrayOutputStream().also { o ->
            o.write(2); o.write(1); o.write(0)          // version v1
            o.write(4); writeLength(o, community.size); o.write(community)
            // 0xA0 is the context-specific constructed tag of a GetRequest-PDU.
            o.write(0xA0); writeLength(o, pdu.size); o.write(pdu)
        }.toByteArray()
        return ByteArrayOutputStream().also { o ->
            o.write(0x30); writeLength(o, msg.size); o.write(msg)
        }.toByteArray()
    }

    /**
     * BER short form below 128; otherwise 0x80 plus the byte count, then the length big-endian,
     * e.g. 300 gives 0x82 0x01 0x2C.
     */
    private fun writeLength(out: ByteArrayOutputStream, len: Int) {
        if (len < 128) {
            out.write(len)
            return
        }
        val tmp = ByteArrayOutputStream()
        var x = len
        while (x > 0) {
            tmp.write(x and 0xFF)
            x = x ushr 8
        }
        val b = tmp.toByteArray()
        out.write(0x80 or b.size)
        // tmp holds the length bytes lowest first, so they are written reversed.
        for (i in b.indices.reversed()) out.write(b[i].toInt())
    }

    private fun encodeOid(oid: IntArray): ByteArray {
        val out = ByteArrayOutputStream()
        // The first two arcs share one byte: 1*40+3 = 43 (0x2B).
        out.write(oid[0] * 40 + oid[1])
        for (i in 2 until oid.size) {
            var v = oid[i]
            // Larger arcs use base-128 with the high bit on all but the last byte: 200 gives 0x81
            // 0x48.
            if (v < 128) {
                out.write(v)
            } else {
                val tmp = ByteArrayOutputStream()
                tmp.write(v and 0x7F)
                v = v ushr 7
                while (v > 0) {
                    tmp.write(0x80 or (v and 0x7F))
                    v = v ushr 7
                }
                val b = tmp.toByteArray()
                for (j in b.indices.reversed()) out.write(b[j].toInt())
            }
        }
        return out.toByteArray()
    }

    /** Recorre todo el árbol TLV y devuelve el último OCTET STRING imprimible (el valor del varbind). */
    private fun parse(data: ByteArray, len: Int): String? {
        val strings = mutableListOf<String>()
        var i = 0
        try {
            while (i < len) {
                val tag = data[i].toInt() and 0xFF
                i++
                if (i >= len) break
                var length = data[i].toInt() and 0xFF
                i++
                if (length and 0x80 != 0) {
                    val n = length and 0x7F
                    length = 0
                    for (k in 0 until n) {
                        if (i >= len) return null
                        length = (length shl 8) or (data[i].toInt() and 0xFF)
                        i++
                    }
                }
                // Constructed values are not skipped, so the loop steps into their contents and
                // visits every nested TLV in order.
                val constructed = tag and 0x20 != 0
                if (!constructed) {
                    // Only OCTET STRINGs of 1 to 512 bytes that fit inside the received data are
                    // read; others are just skipped.
                    if (tag == 0x04 && length in 1..512 && i + length <= len) {
                        val s = String(data, i, length, Charsets.US_ASCII).trim()
                        if (s.isNotEmpty() && s.all { it.code in 32..126 }) strings.add(s)
                    }
                    i += length
                }
            }
        } catch (e: Exception) {
            // se usa lo recolectado hasta el error
        }
        // The community string is also an OCTET STRING in the reply, so "public" in any case is
        // dropped and the last remaining string is taken as the value.
        return strings.lastOrNull { it.lowercase(Locale.ROOT) != "public" }
    }
}
