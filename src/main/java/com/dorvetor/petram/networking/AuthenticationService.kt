/*
 * Declares the Azure and Okta login endpoints, each posting its payload as the JSON body and
 * answering with a LoginAPIResponse.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthenticationService {
    @POST("/v2/auth/azure")
    fun azureLogin(@Body payload: AzureLoginPayload? = null): Call<LoginAPIResponse>

    @POST("/v2/auth/okta")
    fun oktaLogin(@Body payload: OktaLoginPayload? = null): Call<LoginAPIResponse>
}
