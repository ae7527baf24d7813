package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The username and password travel in a Basic Authorization header (see loginService), not in
 * the body.
 */
interface LoginService {
    @POST("/v1/auth/login")
    fun login(@Body payload: MFAPayload): Call<LoginAPIResponse>

    @POST("/v1/auth/mfa/trigger")
    fun triggerMFA(): Call<LoginTriggerMFAAPIResponse>
}
