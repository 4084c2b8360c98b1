/*
 * Builds MainApi instances that speak plain HTTP to a host and port and add an x-terminal-token
 * header to every request. init must run before any api call, because both OkHttp clients are
 * lateinit and reading them earlier throws UninitializedPropertyAccessException. The no-argument
 * variants read host, port and token from PairingStore on every call. A new Retrofit instance is
 * therefore built each time, so a changed pairing takes effect on the next call.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.PairingStore
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MainAppClient {
    private const val TIMEOUT_SECONDS = 6L
    private const val REPORT_TIMEOUT_SECONDS = 30L

    private lateinit var client: OkHttpClient
    private lateinit var reportClient: OkHttpClient

    fun init() {
        client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
        // newBuilder keeps the 6-second connect and write timeouts and only raises the read
        // timeout to 30 seconds.
        reportClient = client.newBuilder()
            .readTimeout(REPORT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    fun api(): MainApi = api(PairingStore.host(), PairingStore.port(), PairingStore.token())

    fun reportApi(): MainApi =
        build(PairingStore.host(), PairingStore.port(), PairingStore.token(), reportClient)

    fun api(host: String, port: Int, token: String = ""): MainApi =
        build(host, port, token, client)

    private fun build(
        host: String,
        port: Int,
        token: String,
        base: OkHttpClient,
    ): MainApi {
        val authedClient = base.newBuilder()
            .addInterceptor(Interceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("x-terminal-token", token)
                    .build()
                chain.proceed(req)
            })
            .build()

        return Retrofit.Builder()
            .baseUrl("http://$host:$port/")
            .client(authedClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MainApi::class.java)
    }
}
