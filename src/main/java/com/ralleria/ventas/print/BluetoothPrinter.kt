package com.ralleria.ventas.print

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a prepared byte[] to a bonded Bluetooth printer over the standard
 * RFCOMM serial-port profile (SPP).
 */
object BluetoothPrinter {

    /** Devices already paired at the OS level; [] on permission refusal / no adapter. */
    @SuppressLint("MissingPermission")
    fun bondedDevices(): List<BondedDevice> = try {
        BluetoothAdapter.getDefaultAdapter()?.bondedDevices
            ?.map { d -> BondedDevice(d.address, d.name ?: d.address) } ?: emptyList()
    } catch (e: Throwable) {
        // Catch all so an ungranted BLUETOOTH_CONNECT can never crash the UI thread.
        emptyList()
    }

    /** Writes [receipt] to the device at [address]. Failures come back as a Result. */
    @SuppressLint("MissingPermission")
    suspend fun print(address: String, receipt: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        var sock: BluetoothSocket? = null
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return@withContext Result.failure(IllegalStateException("no bluetooth adapter"))
            // A malformed address throws IllegalArgumentException here, which the catch below
            // turns into a failure.
            val device = adapter.getRemoteDevice(address)
            sock = connect(device)
            sock.outputStream.write(receipt)
            sock.outputStream.flush()
            // Give the printer time to print before we tear the link down.
            Thread.sleep(drainMillis(receipt.size))
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("BluetoothPrinter", "print failed: ${e.message}", e)
            Result.failure(e)
        } finally {
            // Runs on every path, including the early no-adapter return, where sock is still null.
            // Close errors are swallowed so they cannot replace the Result already chosen.
            try { sock?.close() } catch (_: Exception) {}
        }
    }

    /** Secure SPP connect, then insecure, then the hidden createRfcommSocket(1) channel. */
    internal fun connect(device: BluetoothDevice): BluetoothSocket {
        return try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).apply { connectOrClose() }
        } catch (e: Exception) {
            try {
                device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).apply { connectOrClose() }
            } catch (e2: Exception) {
                // If the hidden method is absent or also fails to connect, this exception reaches
                // print's catch and becomes a failed Result.
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                (m.invoke(device, 1) as BluetoothSocket).apply { connectOrClose() }
            }
        }
    }

    /** Connects; a socket whose connect fails is closed before the failure goes on. */
    private fun BluetoothSocket.connectOrClose() = try {
        connect()
    } catch (e: Exception) {
        try { close() } catch (_: Exception) {}
        throw e
    }

    /** Settle time: 400ms plus half a millisecond per byte, capped at 3s. */
    internal fun drainMillis(bytes: Int): Long = (400L + bytes / 2L).coerceAtMost(3000L)
}

/**
 * Standard Serial Port Profile UUID (short form 0x1101 on the Bluetooth base UUID).
 */
private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** Runtime Bluetooth permission is only needed from API 31 on, and only if not yet granted. */
fun needsBluetoothPermission(sdk: Int, granted: Boolean): Boolean = sdk >= 31 && !granted
