/*
 * Builds a Retrofit MessagingService whose interceptor always sends the client id and adds a
 * bearer token only when one is stored, so it also works before login.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun messagingService(): MessagingService {
    val builder = OkHttpClient().newBuilder()
    builder.addInterceptor { chain ->
        val request = chain.request().newBuilder()

        request.header("X-Client-Id", Petram.clientID)
        // Read on each request, so a token set or cleared after this service is built still takes
        // effect.
        Petram.token?.let {
            request.header("Authorization", "Bearer ${it.accessToken}")
        }

        chain.proceed(request.build())
    }

    val client = builder.build()

    val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    return Retrofit.Builder()
        .baseUrl(Petram.host)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(client)
        .build()
        .create(MessagingService::class.java)
}
