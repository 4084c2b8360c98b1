/*
 * Builds the Retrofit client for the license service lazily, on first use of service. It also
 * provides apiCall, which runs any suspending request and turns HTTP and I/O failures into an
 * ApiException with a localized message. Exceptions of other types pass through unchanged.
 */
package com.ralleria.ventas.net

import com.google.gson.Gson
import com.ralleria.ventas.BuildConfig
import com.ralleria.ventas.R
import com.ralleria.ventas.data.ApiException
import com.ralleria.ventas.data.AppRes
import java.io.IOException
import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object LicenseClient {
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    val service: LicenseApi by lazy {
        // A ventas.license.url system property, when set, replaces the build-time base URL, and it
        // is read only once, when the lazy value is first built.
        Retrofit.Builder()
            .baseUrl(System.getProperty("ventas.license.url") ?: BuildConfig.LICENSE_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LicenseApi::class.java)
    }
}

private val gson = Gson()

/**
 * Runs [block] and turns HTTP and network failures into [ApiException]
 * with a user-facing message, preferring the server's error text.
 */
suspend fun <T> apiCall(block: suspend () -> T): T = try {
    block()
} catch (e: HttpException) {
    var msg: String = AppRes.get(R.string.err_request_failed)
    try {
        val raw = e.response()?.errorBody()?.string()
        if (raw != null) {
            // If the body has no error field or it is null, the generic message is kept.
            gson.fromJson(raw, ErrorBody::class.java)?.error?.let { msg = it }
        }
    } catch (parseError: Exception) {
        // Any failure while reading or parsing the body falls back to a message that includes the
        // HTTP status code.
        msg = AppRes.get(R.string.err_request_failed_code, e.code())
    }
    throw ApiException(msg)
} catch (e: IOException) {
    throw ApiException(AppRes.get(R.string.err_network))
}
