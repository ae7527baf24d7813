/*
 * Retrofit endpoint that posts a username or e-mail to the forgot route; success has no body.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ForgotService {
    @POST("/v1/auth/forgot")
    fun forgot(@Body payload: ForgotPayload): Call<Unit>
}
