/*
 * Builds a Retrofit AssignmentService on Petram.host; each request carries the client ID and, when
 * Petram.token is set, a bearer Authorization header read at send time.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun assignmentService(): AssignmentService {
    val clientBuilder = OkHttpClient().newBuilder()
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder().header("X-Client-Id", Petram.clientID)
            Petram.token?.let { builder.header("Authorization", "Bearer ${it.accessToken}") }
            chain.proceed(builder.build())
        }

    // The naming policy applies to class fields, not map keys, so map bodies such as
    // AssignmentPayload.data() keep their keys as written; no Date adapter is registered here.
    val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    val retrofit = Retrofit.Builder()
        .baseUrl(Petram.host)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(clientBuilder.build())
        .build()

    return retrofit.create(AssignmentService::class.java)
}
