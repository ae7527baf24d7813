/*
 * Retrofit endpoints for one action: perform posts the confirm payload and returns its completion,
 * and getActionTags fetches the action's topics for a locale.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ActionService {
    @POST("/v1/user/actions/{actionId}/perform")
    fun perform(@Path("actionId") actionId: String, @Body payload: PerformActionPayload): Call<ActionAPIResponse>

    @GET("/v1/user/actions/{actionId}/tags")
    fun getActionTags(@Path("actionId") actionId: String, @Query("locale") locale: String): Call<UserTagsAPIResponse>
}
