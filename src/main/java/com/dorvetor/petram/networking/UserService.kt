/*
 * Retrofit contract for user lookup, MFA preference updates and password changes; request bodies
 * go through the Gson converter that userService configures.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface UserService {
    @GET("/v1/user/users/{userId}")
    fun user(@Path("userId") userId: String): Call<UserAPIResponse>

    /**
     * Same path as user(), told apart only by the PUT method.
     */
    @PUT("/v1/user/users/{userId}")
    fun updateMFAPreference(@Path("userId") userId: String, @Body payload: UpdateUserMFAPayload): Call<UpdateMFAAPIResponse>

    @POST("/v1/auth/user/password/change")
    fun changePassword(@Body payload: ChangePasswordPayload): Call<ChangePasswordAPIResponse>
}
