// Stand-in for the licence server (LicenseApi): it refuses every activation with an ErrorBody-shaped reason.
// It makes no key, so nothing it answers can pass the app's licence check.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class LicenseServerStub(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            ex.requestBody.readBytes()
            reply(ex, 403, mapOf("error" to REFUSAL))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        const val REFUSAL = "Activation refused: this licence server stand-in issues no licences"

        /** `main [port]`: serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = LicenseServerStub(args.getOrNull(0)?.toInt() ?: 8090)
            println("licence server stand-in on http://127.0.0.1:${stub.port}/ (refuses every activation)")
        }
    }
}
