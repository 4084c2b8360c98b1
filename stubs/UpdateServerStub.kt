// Stand-in for the update server (BuildConfig.UPDATE_BASE_URL): serves the latest release's UpdateInfo JSON
// (ventas/latest.json) and its APK file (ventas/app.apk) from a folder given at start.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServerStub(private val dir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/ventas/") { ex ->
            val file = File(dir, ex.requestURI.path.substringAfterLast('/'))
            if (!file.isFile) {
                ex.sendResponseHeaders(404, -1); ex.close()
            } else {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        /** `main <folder with latest.json and app.apk> [port]`: serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = UpdateServerStub(File(args[0]), args.getOrNull(1)?.toInt() ?: 8070)
            println("update server stand-in on http://127.0.0.1:${stub.port} serving ${args[0]}")
        }
    }
}
