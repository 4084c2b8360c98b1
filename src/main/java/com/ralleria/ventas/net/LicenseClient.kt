package com.ralleria.ventas.net

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object LicenseClient {
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * Lazy, so nothing is built until first use; Retrofit rejects a base URL not ending in a
     * slash.
     */
    val service: LicenseApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://license.example/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LicenseApi::class.java)
    }
}
