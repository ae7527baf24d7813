package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Push token registration with the API; the FCM service is com.dorvetor.petram.MessagingService.
 */
interface MessagingService {
    @POST("/v1/messaging/register")
    fun register(@Body payload: MessagingPayload): Call<Unit>

    @POST("/v1/messaging/disable")
    fun disable(@Body payload: MessagingPayload): Call<Unit>
}
