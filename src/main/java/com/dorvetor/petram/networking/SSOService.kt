/*
 * Retrofit contract for the SSO endpoints. Both paths start with a slash, so they resolve from the
 * host root regardless of any path in the base URL.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SSOService {
    @GET("/v1/user/sso/{ssoID}/token")
    fun token(@Path("ssoID") ssoID: String): Call<SSOTokenAPIResponse>

    @GET("/v1/user/sso/{ssoID}/perform")
    fun perform(@Path("ssoID") ssoID: String, @Query("token") token: String,
                @Query("url") url: String): Call<SSOPerformAPIResponse>
}
