/*
 * Declares one suspending Retrofit call that posts an ActivateBody to the activate endpoint and
 * decodes an ActivateResponse.
 */
package com.ralleria.ventas.net

import com.ralleria.ventas.data.ActivateBody
import com.ralleria.ventas.data.ActivateResponse

import retrofit2.http.Body
import retrofit2.http.POST

interface LicenseApi {
    @POST("api/auth/ventas/activate")
    suspend fun activate(@Body body: ActivateBody): ActivateResponse
}
