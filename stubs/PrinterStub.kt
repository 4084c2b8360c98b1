// Stand-in for the network receipt printer (ESC/POS over TCP, port 9100): it keeps each job it receives as a
// file and prints the job's text lines (GBK, with the ESC/POS control bytes left out).
package stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import kotlin.concurrent.thread

class PrinterStub(private val dir: File, port: Int = 0) {
    private val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    val jobs = mutableListOf<ByteArray>()

    init {
        dir.mkdirs()
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // The job is read until the sender closes the connection, so nothing is kept or
                // shown before then, unlike a raw port 9100 ESC/POS printer, which acts on the
                // bytes as they arrive.
                val job = client.use { it.getInputStream().readBytes() }
                synchronized(jobs) {
                    jobs += job
                    File(dir, "job-${jobs.size}.bin").writeBytes(job)
                }
                println(textOf(job).joinToString("\n", "--- job ${jobs.size} ---\n"))
            }
        }
    }

    fun stop() = socket.close()

    companion object {
        private val GBK = Charset.forName("GBK")

        /** The text lines of an ESC/POS job: commands, the drawer kick and raster images are skipped. */
        fun textOf(job: ByteArray): List<String> {
            val text = java.io.ByteArrayOutputStream()
            var i = 0
            while (i < job.size) {
                val b = job[i].toInt() and 0xFF
                val next = job.getOrNull(i + 1)?.toInt()?.and(0xFF)
                i += when {
                    b == 0x1B && next == 0x40 -> 2                       // ESC @
                    b == 0x1B && next == 0x70 -> 5                       // ESC p m t1 t2
                    b == 0x1B -> 3                                       // ESC a n, ESC ! n
                    b == 0x1D && next == 0x57 -> 4                       // GS W nL nH
                    b == 0x1D && next == 0x76 -> {                       // GS v 0 m xL xH yL yH data
                        val w = (job[i + 4].toInt() and 0xFF) or ((job[i + 5].toInt() and 0xFF) shl 8)
                        val h = (job[i + 6].toInt() and 0xFF) or ((job[i + 7].toInt() and 0xFF) shl 8)
                        8 + w * h
                    }
                    b == 0x1D -> 3                                       // GS V m
                    else -> { text.write(b); 1 }
                }
            }
            return String(text.toByteArray(), GBK).split('\n').dropLastWhile { it.isEmpty() }
        }

        /** `main [folder] [port]`: keeps jobs in the folder until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = PrinterStub(File(args.getOrElse(0) { "target/printer-jobs" }), args.getOrNull(1)?.toInt() ?: 9100)
            println("printer stand-in on 127.0.0.1:${stub.port}, jobs kept in ${args.getOrElse(0) { "target/printer-jobs" }}")
        }
    }
}
