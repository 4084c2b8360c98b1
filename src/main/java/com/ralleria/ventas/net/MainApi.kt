/*
 * Declares the Retrofit endpoints a paired terminal calls on the sales server, all relative to the
 * base URL that MainAppClient builds. Every call is a suspend function. Read endpoints return
 * parsed objects directly, so a non-2xx status surfaces as a thrown HttpException. The two
 * sale-writing POSTs return Response instead, which lets callers inspect the status code and error
 * body themselves.
 */
package com.ralleria.ventas.net

import com.google.gson.JsonObject
import com.ralleria.ventas.data.DailyFinancialReport
import com.ralleria.ventas.data.DashboardSummary
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MainApi {
    @POST("terminal/pair")
    suspend fun pair(@Body body: PairRequest): PairResponse

    /**
     * Returned as an untyped JsonObject, so fields are read by name rather than mapped to a class.
     */
    @GET("terminal/config")
    suspend fun config(): JsonObject

    @GET("terminal/bootstrap")
    suspend fun bootstrap(): BootstrapDto

    @GET("terminal/categories")
    suspend fun categories(): CategoriesDto

    @GET("terminal/products")
    suspend fun products(): ProductsDto

    @GET("terminal/customers")
    suspend fun customers(): CustomersDto

    @GET("terminal/company")
    suspend fun company(): CompanyDto

    @GET("terminal/movements")
    suspend fun movements(@Query("limit") limit: Int): MovementsDto

    @GET("terminal/dashboard")
    suspend fun dashboard(@Query("date") date: String): DashboardSummary

    @GET("terminal/sales")
    suspend fun sales(@Query("limit") limit: Int): SalesDto

    @GET("terminal/sales/{id}")
    suspend fun saleDetail(@Path("id") id: Long): SaleDetailDto

    /**
     * Call this through MainAppClient.reportApi for a 30-second read timeout instead of the
     * default 6 seconds.
     */
    @GET("terminal/report/daily")
    suspend fun dailyReport(@Query("date") date: String): DailyFinancialReport

    @POST("terminal/sales")
    suspend fun createSale(@Body body: SaleBody): Response<SaleResultDto>

    @POST("terminal/sales/{id}/return")
    suspend fun returnSale(
        @Path("id") id: Long,
        @Body body: ReturnBody,
    ): Response<SaleResultDto>
}
