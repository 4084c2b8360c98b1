/*
 * Wraps the remote sales API in suspend functions that return app entities and turn transport and
 * HTTP failures into the app's own exceptions, each with a localized message. Reads go through
 * call, which lets Retrofit throw and maps IOException and the HTTP status. Writes go through
 * post, which keeps the raw Response so a refusal body can be parsed into SaleResultDto for its
 * error code, detail and lock time. saleDetail caches the last fetched detail so that salePayments
 * for the same sale needs no second request.
 */
package com.ralleria.ventas.data

import com.google.gson.Gson
import com.ralleria.ventas.R
import com.ralleria.ventas.data.db.CategoryEntity
import com.ralleria.ventas.data.db.CompanyEntity
import com.ralleria.ventas.data.db.CustomerEntity
import com.ralleria.ventas.data.db.ProductEntity
import com.ralleria.ventas.data.db.SaleEntity
import com.ralleria.ventas.data.db.SaleItemEntity
import com.ralleria.ventas.data.db.SalePaymentEntity
import com.ralleria.ventas.data.db.TerminalEntity
import com.ralleria.ventas.net.ErrorCodes
import com.ralleria.ventas.net.MainAppClient
import com.ralleria.ventas.net.ReturnBody
import com.ralleria.ventas.net.SaleBody
import com.ralleria.ventas.net.SaleDetailDto
import com.ralleria.ventas.net.SaleItemRequest
import com.ralleria.ventas.net.SaleResultDto
import com.ralleria.ventas.net.TerminalMapping
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.HttpException
import retrofit2.Response

object RemoteRepository {
    /**
     * Used only by parseError to decode error bodies.
     */
    private val gson = Gson()

    /** Last fetched detail — lets [salePayments] answer without a second request. */
    @Volatile private var lastDetail: SaleDetailDto? = null

    /** Terminal-local day, `yyyy-MM-dd`. */
    fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Each read returns one field of the response wrapper, and every failure surfaces as one of
     * the exceptions thrown by call.
     */
    suspend fun products(): List<ProductEntity> = call { MainAppClient.api().products() }.products

    suspend fun categories(): List<CategoryEntity> = call { MainAppClient.api().categories() }.categories

    suspend fun customers(): List<CustomerEntity> = call { MainAppClient.api().customers() }.customers

    suspend fun company(): CompanyEntity? = call { MainAppClient.api().company() }.company

    /** The device lists only itself. */
    suspend fun terminals(): List<TerminalEntity> =
        listOf(TerminalEntity(PairingStore.terminalId(), PairingStore.terminalName()))

    suspend fun sales(limit: Int = SALES_DEFAULT_LIMIT): List<SaleEntity> =
        call { MainAppClient.api().sales(limit) }.sales

    /**
     * A 404 becomes NotFoundException inside call and is answered here with null; any other
     * failure still throws.
     */
    suspend fun saleDetail(id: Long): Pair<SaleEntity, List<SaleItemEntity>>? {
        val d = try {
            call { MainAppClient.api().saleDetail(id) }
        } catch (e: NotFoundException) {
            return null
        }
        // The cache is set only after a successful fetch, so a missing sale leaves the previous
        // entry in place.
        lastDetail = d
        return d.sale to d.items
    }

    suspend fun salePayments(saleId: Long): List<SalePaymentEntity> {
        // The cache is used only when its sale id matches. Otherwise a full detail request is made
        // and only its payments are kept, and that result is not cached.
        lastDetail?.takeIf { it.sale.id == saleId }?.let { return it.payments }
        return call { MainAppClient.api().saleDetail(saleId) }.payments
    }

    /**
     * A null limit falls back to MOVEMENT_DEFAULT_LIMIT.
     */
    suspend fun movementRecords(limit: Int? = null): List<MovementRecord> =
        call { MainAppClient.api().movements(limit ?: MOVEMENT_DEFAULT_LIMIT) }.movements

    /**
     * The default date comes from today(), in the same yyyy-MM-dd form.
     */
    suspend fun dashboardSummary(date: String = today()): DashboardSummary =
        call { MainAppClient.reportApi().dashboard(date) }

    suspend fun dailyFinancialReport(date: String = today()): DailyFinancialReport =
        call { MainAppClient.reportApi().dailyReport(date) }

    /** @return the server-assigned order number of the committed sale. */
    suspend fun createSale(
        customerName: String,
        customerIdNo: String,
        customerAddress: String,
        customerPhone: String,
        salesperson: String,
        note: String? = null,
        payments: List<PaymentInput>,
        items: List<SaleInput>,
        currency: String = Currency.BS,
        terminalId: Long? = null
    ): String {
        TerminalConfig.refresh()
        val body = SaleBody(
            items = items.map { SaleItemRequest(it.productId, it.quantity, it.unitPrice) },
            payments = payments,
            customerName = customerName,
            customerIdNo = customerIdNo,
            customerAddress = customerAddress,
            customerPhone = customerPhone,
            currency = currency,
            note = note
        )
        // post throws only on IOException, so any HTTP status reaches the checks below.
        val res = post { MainAppClient.api().createSale(body) }
        if (res.isSuccessful) {
            val b = res.body()
            // A 2xx answer with no body or with ok false falls through to the error path. For
            // example, a 200 with ok false passes unauthorizedIf, has no error body, so err is
            // null and the message comes from saleErrorRes(null). A missing orderNo yields an
            // empty string.
            if (b != null && b.ok) return b.orderNo ?: ""
        }
        // The 401 check runs before parsing, so an auth failure becomes UnauthorizedException
        // rather than SaleRejectedException.
        unauthorizedIf(res)
        val err = parseError(res.errorBody()?.string())
        throw SaleRejectedException(
            errorCode = err?.errorCode,
            detail = err?.detail,
            message = saleRejectedMessage(err?.errorCode, err?.detail)
        )
    }

    suspend fun returnSale(saleId: Long, password: String) {
        val res = post { MainAppClient.api().returnSale(saleId, ReturnBody(password)) }
        if (res.isSuccessful && res.body()?.ok == true) return
        // 404 is checked before 401 and before the body is parsed.
        if (res.code() == 404) throw NotFoundException(AppRes.get(R.string.err_sale_not_found))
        unauthorizedIf(res)
        val err = parseError(res.errorBody()?.string())
        val code = err?.errorCode
        // A missing lock time counts as 0.
        val lockedSeconds = err?.lockedSeconds ?: 0L
        // For LOCKED the seconds are formatted into the message; for example, 30 gives lockedRes()
        // filled with 30. Any other code, null included, is mapped by returnErrorRes.
        throw ReturnRejectedException(
            errorCode = code,
            lockedSeconds = lockedSeconds,
            message = if (code == ErrorCodes.LOCKED)
                AppRes.get(TerminalMapping.lockedRes(), lockedSeconds)
            else AppRes.get(TerminalMapping.returnErrorRes(code))
        )
    }

    /** The refusal code is the source of truth; `detail` only enriches the wording. */
    private fun saleRejectedMessage(code: String?, detail: Map<String, Any?>?): String {
        val short = TerminalMapping.stockShortOf(detail)
        // The item-specific wording is used only when the code is STOCK_SHORT and stockShortOf
        // found an item in detail; otherwise the generic text for the code applies.
        return if (code == ErrorCodes.STOCK_SHORT && short != null) {
            AppRes.get(R.string.ventas_stock_short_item, short.name, short.stock)
        } else AppRes.get(TerminalMapping.saleErrorRes(code))
    }

    /**
     * Network errors and HTTP statuses other than 401 and 404 become ApiException. Any other
     * exception type propagates unchanged.
     */
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (e: IOException) {
        throw ApiException(AppRes.get(R.string.ventas_lost))
    } catch (e: HttpException) {
        throw when (e.code()) {
            401 -> UnauthorizedException(AppRes.get(R.string.ventas_lost))
            404 -> NotFoundException(AppRes.get(R.string.err_sale_not_found))
            else -> ApiException(AppRes.get(R.string.ventas_lost))
        }
    }

    /** POST that returns the response whatever its status; only transport failures throw. */
    @Throws(ApiException::class)
    private suspend fun <T> post(block: suspend () -> Response<T>): Response<T> {
        try {
            return block()
        } catch (e: IOException) {
            throw ApiException(AppRes.get(R.string.ventas_lost))
        }
    }

    @Throws(UnauthorizedException::class)
    private fun <T> unauthorizedIf(res: Response<T>) {
        if (res.code() == 401) throw UnauthorizedException(AppRes.get(R.string.ventas_lost))
    }

    private fun parseError(raw: String?): SaleResultDto? {
        // A blank or malformed body yields null, so callers fall back to the generic message
        // instead of failing on parsing.
        if (raw.isNullOrBlank()) return null
        return runCatching { gson.fromJson(raw, SaleResultDto::class.java) }.getOrNull()
    }
}
