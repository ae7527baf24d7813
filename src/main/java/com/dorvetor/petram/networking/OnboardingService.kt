/*
 * Onboarding endpoints used before sign-in. lookup finds onboarding users by last name, date of
 * birth and secret, while complete and completeApp post the new user and return no body.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OnboardingService {
    /**
     * All three lookup values travel as URL query parameters.
     */
    @GET("/v1/onboarding/lookup")
    fun lookup(@Query("last_name") lastName: String, @Query("date_of_birth") dateOfBirth: String,
               @Query("secret") secret: String): Call<LookupAPIResponse>

    @POST("/v1/onboarding/{onboardingCode}/complete")
    fun complete(@Path("onboardingCode") onboardingCode: String, @Body payload: OnboardingPayload): Call<Unit>

    @POST("/v1/onboarding/app")
    fun completeApp(@Body payload: OnboardingAppPayload): Call<Unit>
}
