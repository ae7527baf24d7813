package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * MFA for a signed-in user; the login-time MFA calls are in LoginService.
 */
interface MFAService {
    @POST("/v1/user/mfa/verify")
    fun verifyAuthenticated(@Body payload: MFAPayload): Call<Unit>

    @POST("/v1/user/mfa/trigger")
    fun triggerAuthenticated(): Call<TriggerMFAAPIResponse>
}
