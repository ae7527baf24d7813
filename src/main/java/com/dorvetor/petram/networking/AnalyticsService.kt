/*
 * Retrofit endpoint that posts a batch of analytics events; success returns no body.
 */
package com.dorvetor.petram.networking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsService {
    @POST("/v1/analytics/events")
    fun ingest(@Body payload: IngestPayload): Call<Unit>
}
