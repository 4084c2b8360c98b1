// Stand-in for the shop's main server (the shop PC program behind net/MainApi.kt): a small working replacement
// that keeps products, customers, company, config, sales and movements in memory, seeded from stubs/seed.json.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ralleria.ventas.data.Currency
import com.ralleria.ventas.data.DailyFinancialReport
import com.ralleria.ventas.data.DashboardSummary
import com.ralleria.ventas.data.MethodTotal
import com.ralleria.ventas.data.MovementRecord
import com.ralleria.ventas.data.PaymentMethods
import com.ralleria.ventas.data.TerminalQr
import com.ralleria.ventas.data.TopProduct
import com.ralleria.ventas.data.TopSold
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.CustomerEntity
import com.ralleria.ventas.data.db.ProductEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import com.ralleria.ventas.net.PairRequest
import com.ralleria.ventas.net.ProductDto
import com.ralleria.ventas.net.ReturnBody
import com.ralleria.ventas.net.SaleBody
import com.ralleria.ventas.net.SaleResultDto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

private val gson = Gson()

/** Writes [body] as JSON with [status]. */
fun reply(ex: HttpExchange, status: Int, body: Any?) {
    val bytes = gson.toJson(body).toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

private data class Seed(
    val bindingCode: String,
    val managerPassword: String,
    val company: CompanyEntity?,
    val config: JsonObject,
    val products: List<ProductEntity>,
    val customers: List<CustomerEntity>,
)

private data class StoredSale(val sale: SaleEntity, val items: List<SaleItemEntity>, val payments: List<SalePaymentEntity>)
private data class Terminal(val id: Long, val name: String, val token: String)

class MainServerStub(seedFile: File = File("stubs/seed.json"), port: Int = 0) {
    private val seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    private val products = seed.products.associateBy { it.id }.toMutableMap()
    private val sales = mutableListOf<StoredSale>()
    private val movements = mutableListOf<MovementRecord>()
    private val terminals = mutableListOf<Terminal>()
    private val wrongPasswords = mutableMapOf<Long, Int>()
    private var lockedUntil = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val bindingCode: String get() = seed.bindingCode

    init {
        server.createContext("/terminal/") { ex ->
            try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                reply(ex, 500, mapOf("error" to e.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The text of the QR code the shop PC shows for pairing. */
    fun qrPayload(): String = TerminalQr.payload("127.0.0.1", port, seed.bindingCode)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/terminal/").trimEnd('/')
        val query = ex.requestURI.query.orEmpty().split('&').mapNotNull {
            it.split('=', limit = 2).takeIf { kv -> kv.size == 2 }?.let { kv -> kv[0] to kv[1] }
        }.toMap()
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (ex.requestMethod == "POST" && path == "pair") return pair(ex, gson.fromJson(body, PairRequest::class.java))
        val terminal = terminals.firstOrNull { it.token == ex.requestHeaders.getFirst("x-terminal-token") }
            ?: return reply(ex, 401, mapOf("error" to "UNAUTHORIZED"))
        val limit = query["limit"]?.toIntOrNull() ?: 100
        val date = query["date"] ?: today()
        val saleId = Regex("sales/(\\d+)(/return)?").matchEntire(path)
        when {
            ex.requestMethod == "POST" && path == "sales" -> sell(ex, terminal, gson.fromJson(body, SaleBody::class.java))
            ex.requestMethod == "POST" && saleId?.groupValues?.get(2) == "/return" ->
                returnSale(ex, saleId.groupValues[1].toLong(), gson.fromJson(body, ReturnBody::class.java))
            path == "config" -> reply(ex, 200, seed.config)
            path == "bootstrap" -> reply(ex, 200, mapOf(
                "terminalId" to terminal.id, "name" to terminal.name, "shop" to seed.company?.name.orEmpty(),
                "version" to (seed.config.get("version")?.asLong ?: 0L),
                "products" to products.values.map { ProductDto(it.id, it.name, it.price, it.stock) },
            ))
            path == "categories" -> reply(ex, 200, mapOf("categories" to products.values.mapNotNull { it.category }.distinct()
                .mapIndexed { i, name -> mapOf("id" to i + 1, "name" to name) }))
            path == "products" -> reply(ex, 200, mapOf("products" to products.values.toList()))
            path == "customers" -> reply(ex, 200, mapOf("customers" to seed.customers))
            path == "company" -> reply(ex, 200, mapOf("company" to seed.company))
            path == "movements" -> reply(ex, 200, mapOf("movements" to movements.sortedByDescending { it.createdAt }.take(limit)))
            path == "sales" -> reply(ex, 200, mapOf("sales" to sales.map { it.sale }.sortedByDescending { it.createdAt }.take(limit)))
            saleId != null -> sales.firstOrNull { it.sale.id == saleId.groupValues[1].toLong() }
                ?.let { reply(ex, 200, it) } ?: reply(ex, 404, mapOf("error" to "NOT_FOUND"))
            path == "dashboard" -> reply(ex, 200, dashboard(date))
            path == "report/daily" -> reply(ex, 200, dailyReport(date))
            else -> reply(ex, 404, mapOf("error" to "NOT_FOUND"))
        }
    }

    private fun pair(ex: HttpExchange, req: PairRequest) {
        if (req.bindingCode != seed.bindingCode) return reply(ex, 403, mapOf("error" to "BAD_CODE"))
        val previous = terminals.firstOrNull { it.id == req.terminalId && it.token == req.previousToken }
        val id = previous?.id ?: ((terminals.maxOfOrNull { it.id } ?: 0L) + 1)
        val terminal = Terminal(id, previous?.name ?: "Caja $id", UUID.randomUUID().toString())
        terminals.removeAll { it.id == id }
        terminals += terminal
        reply(ex, 200, mapOf("terminalId" to terminal.id, "name" to terminal.name, "token" to terminal.token))
    }

    private fun foreignRate(): Double = seed.config.get("foreignRate")?.asDouble ?: 0.0

    private fun methods(): List<String> = seed.config.getAsJsonArray("slots")
        .map { it.asJsonObject }.sortedBy { it.get("slot").asInt }.map { it.get("name").asString }

    private fun reject(ex: HttpExchange, status: Int, code: String, detail: Map<String, Any>? = null, lockedSeconds: Long = 0L) =
        reply(ex, status, SaleResultDto(errorCode = code, detail = detail, lockedSeconds = lockedSeconds))

    private fun sell(ex: HttpExchange, terminal: Terminal, body: SaleBody) {
        if (body.items.isEmpty()) return reject(ex, 400, "EMPTY_ITEMS")
        for (item in body.items) {
            val p = products[item.productId] ?: return reject(ex, 400, "PRODUCT_MISSING")
            if (item.quantity <= 0) return reject(ex, 400, "BAD_QTY")
            val wanted = body.items.filter { it.productId == p.id }.sumOf { it.quantity }
            if (wanted > p.stock) return reject(ex, 409, "STOCK_SHORT", mapOf("name" to p.name, "stock" to p.stock))
        }
        if (body.payments.any { Currency.isForeign(it.currency) && !PaymentMethods.acceptsForeign(it.slot) })
            return reject(ex, 400, "FOREIGN_ON_LOCAL_SLOT")
        val rate = foreignRate()
        val total = body.items.sumOf { (it.unitPrice ?: products.getValue(it.productId).price) * it.quantity }
        val paid = body.payments.sumOf { Currency.toBs(it.amount, it.currency, rate) }
        if (Currency.settledDiff(paid, total, body.payments.count { Currency.isForeign(it.currency) }, rate) < 0)
            return reject(ex, 400, "BAD_PAY_SUM")
        val id = (sales.maxOfOrNull { it.sale.id } ?: 0L) + 1
        val orderNo = "T${terminal.id}-%06d".format(id)
        val now = System.currentTimeMillis()
        val sale = SaleEntity(
            id = id, orderNo = orderNo, customerName = body.customerName, customerIdNo = body.customerIdNo,
            customerAddress = body.customerAddress, customerPhone = body.customerPhone, salesperson = terminal.name,
            total = total, paidAmount = paid, paymentMethod = body.payments.firstOrNull()?.method, note = body.note,
            saleDate = today(), createdAt = now, returned = false, currency = body.currency,
            rate = if (Currency.isForeign(body.currency)) rate else null, terminalId = terminal.id,
        )
        val items = body.items.mapIndexed { i, it ->
            val p = products.getValue(it.productId)
            SaleItemEntity(id * 1000 + i, id, p.id, p.name, it.unitPrice ?: p.price, p.cost, it.quantity, p.taxed)
        }
        val payments = body.payments.mapIndexed { i, it -> SalePaymentEntity(id * 1000 + i, id, it.method, it.currency, it.amount) }
        sales += StoredSale(sale, items, payments)
        items.forEach { move(it.productId!!, "sale", -it.quantity, "sale:$orderNo", terminal.name) }
        reply(ex, 200, SaleResultDto(ok = true, orderNo = orderNo, total = total))
    }

    private fun move(productId: Long, type: String, delta: Int, note: String, operator: String) {
        val p = products.getValue(productId)
        products[productId] = p.copy(stock = p.stock + delta)
        movements += MovementRecord(movements.size + 1L, p.name, type, operator, delta, note,
            System.currentTimeMillis(), p.stock, p.stock + delta)
    }

    private fun returnSale(ex: HttpExchange, id: Long, body: ReturnBody) {
        val stored = sales.firstOrNull { it.sale.id == id } ?: return reply(ex, 404, mapOf("error" to "NOT_FOUND"))
        val now = System.currentTimeMillis()
        if (now < lockedUntil) return reject(ex, 423, "LOCKED", lockedSeconds = (lockedUntil - now + 999) / 1000)
        if (body.password != seed.managerPassword) {
            val wrong = (wrongPasswords[id] ?: 0) + 1
            wrongPasswords[id] = wrong
            if (wrong < MAX_WRONG) return reject(ex, 403, "BAD_PW")
            wrongPasswords.remove(id)
            lockedUntil = now + LOCK_MS
            return reject(ex, 423, "LOCKED", lockedSeconds = LOCK_MS / 1000)
        }
        wrongPasswords.remove(id)
        if (stored.sale.returned == true) return reject(ex, 409, "ALREADY_RETURNED")
        sales[sales.indexOf(stored)] = stored.copy(sale = stored.sale.copy(returned = true))
        stored.items.forEach { move(it.productId!!, "return", it.quantity, "return:${stored.sale.orderNo}", stored.sale.salesperson.orEmpty()) }
        reply(ex, 200, SaleResultDto(ok = true, orderNo = stored.sale.orderNo, total = stored.sale.total))
    }

    private fun daySales(date: String) = sales.filter { it.sale.saleDate == date && it.sale.returned != true }

    /** Splits [amountBs] of a sale into Bs and foreign by the currencies it was paid in. */
    private fun split(s: StoredSale, amountBs: Double): Pair<Double, Double> =
        Currency.splitByPaymentCurrency(amountBs, foreignRate(),
            s.payments.map { Currency.isForeign(it.currency) to it.amount }, Currency.isForeign(s.sale.currency))

    private fun dashboard(date: String): DashboardSummary {
        val day = daySales(date)
        val salesSplit = day.map { split(it, it.sale.total) }
        val profitSplit = day.map { s -> split(s, s.sale.total - s.items.sumOf { it.cost * it.quantity }) }
        val stock = products.values.filter { it.sku?.trim() !in setOf("0000", "0001") }
        return DashboardSummary(
            todaySalesBs = salesSplit.sumOf { it.first }, todaySalesForeign = salesSplit.sumOf { it.second },
            todayProfitBs = profitSplit.sumOf { it.first }, todayProfitForeign = profitSplit.sumOf { it.second },
            productCount = stock.size,
            lowStockProducts = stock.filter { it.stock <= it.lowStockThreshold },
            topProducts = day.flatMap { it.items }.groupBy { it.productName }
                .map { (name, rows) -> TopProduct(name, rows.sumOf { it.quantity }, rows.sumOf { it.unitPrice * it.quantity }) }
                .sortedByDescending { it.qty },
        )
    }

    private fun dailyReport(date: String): DailyFinancialReport {
        val day = daySales(date)
        val methods = methods()
        // per slot: Bs and foreign face amounts; the change handed back comes out of cash
        val bs = mutableMapOf<Int, Double>()
        val foreign = mutableMapOf<Int, Double>()
        val names = mutableMapOf<Int, String>()
        for (s in day) {
            for (p in s.payments) {
                val slot = methods.indexOf(p.method).takeIf { it >= 0 } ?: PaymentMethods.builtInSlot(p.method)
                    .takeIf { it >= 0 } ?: (100 + names.size)
                names.putIfAbsent(slot, p.method)
                if (Currency.isForeign(p.currency)) foreign.merge(slot, p.amount, Double::plus) else bs.merge(slot, p.amount, Double::plus)
            }
            val change = s.sale.paidAmount - s.sale.total
            if (change > 0) bs.merge(PaymentMethods.CASH_SLOT, -change, Double::plus)
        }
        val topN = seed.config.get("reportTopN")?.asInt ?: 50
        return DailyFinancialReport(
            date = date, totalQty = day.sumOf { s -> s.items.sumOf { it.quantity } }, totalBs = day.sumOf { it.sale.total },
            cashBs = bs[0] ?: 0.0, cashForeign = foreign[0] ?: 0.0, cardBs = bs[2] ?: 0.0, cardForeign = foreign[2] ?: 0.0,
            transferBs = bs[1] ?: 0.0, transferForeign = foreign[1] ?: 0.0,
            extraMethods = names.keys.filter { it >= PaymentMethods.LOCKED_SLOTS }.sorted()
                .map { MethodTotal(names.getValue(it), bs[it] ?: 0.0, foreign[it] ?: 0.0) },
            top = day.flatMap { it.items }.groupBy { it.productName }
                .map { (name, rows) -> TopSold(name, rows.sumOf { it.quantity }) }.sortedByDescending { it.qty }.take(topN),
        )
    }

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    companion object {
        private const val MAX_WRONG = 3
        private const val LOCK_MS = 60_000L

        /** `main [seed.json] [port]`: serves until stopped and prints the pairing QR payload. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = MainServerStub(File(args.getOrElse(0) { "stubs/seed.json" }), args.getOrNull(1)?.toInt() ?: 8080)
            println("main server stand-in on 127.0.0.1:${stub.port}; pairing QR payload: ${stub.qrPayload()}")
        }
    }
}
