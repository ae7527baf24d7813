/*
 * Builds a Retrofit AnalyticsService on Petram.host whose requests carry only the X-Client-Id
 * header and never an Authorization token. Request bodies use snake-case field names, except
 * AnalyticEvent values, which AnalyticEventAdapter writes as their bare payload.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import com.dorvetor.petram.models.AnalyticEvent
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun analyticsService(): AnalyticsService {
    val clientBuilder = OkHttpClient().newBuilder()
        .addInterceptor { chain ->
            chain.proceed(
                chain
                    .request()
                    .newBuilder()
                    .header(
                        "X-Client-Id",
                        Petram.clientID
                    )
                    .build()
            )
        }

    // Without this adapter an AnalyticEvent would be written field by field with snake-case names
    // instead of as its payload.
    val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(AnalyticEvent::class.java, AnalyticEventAdapter())
        .create()

    val retrofit = Retrofit.Builder()
        .baseUrl(Petram.host)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(clientBuilder.build())
        .build()

    return retrofit.create(AnalyticsService::class.java)
}
