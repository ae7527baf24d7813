/*
 * Builds a Retrofit ActionService on Petram.host; its requests carry the client ID plus a bearer
 * token when one is set, and its JSON uses snake-case field names with dates read by
 * DateDeserializer.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import com.dorvetor.petram.util.DateDeserializer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date

fun actionService(): ActionService {
    val clientBuilder = OkHttpClient().newBuilder()
        .addInterceptor { chain ->
            var builder = chain.request().newBuilder().header("X-Client-Id", Petram.clientID)
            Petram.token?.let { builder = builder.header("Authorization", "Bearer ${it.accessToken}") }
            chain.proceed(builder.build())
    }

    val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Date::class.java, DateDeserializer())
        .create()

    val retrofit = Retrofit.Builder()
        .baseUrl(Petram.host)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(clientBuilder.build())
        .build()

    return retrofit.create(ActionService::class.java)
}
