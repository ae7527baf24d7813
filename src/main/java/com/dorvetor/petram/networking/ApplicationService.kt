/*
 * Retrofit endpoints for signed-in content: the application, pages, presigned assets and the
 * user's topic subscriptions. applicationService creates it with a client that adds the bearer
 * token and the Component type adapters.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApplicationService {
    /**
     * A null version is left out of the query.
     */
    @GET("/v1/user/applications")
    fun getApplication(@Query("locale") locale: String, @Query("version") version: String?): Call<APIResponse>

    @GET("/v1/user/pages/{pageID}")
    fun getPage(@Path("pageID") pageID: String, @Query("locale") locale: String): Call<APIResponse>

    @GET("/v1/user/assets/{assetID}")
    fun getPresignedAsset(@Path("assetID") assetID: String): Call<APIResponse>

    @GET("/v1/user/tags")
    fun getDynamicTags(@Query("locale") locale: String): Call<UserTagsAPIResponse>

    /**
     * The whole id-to-subscribed map is sent in one PUT; success has no body.
     */
    @PUT("/v1/user/tags")
    fun updateDynamicTags(@Body payload: DynamicTagsPayload): Call<Unit>
}
