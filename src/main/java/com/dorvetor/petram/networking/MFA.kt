/*
 * Builds a Retrofit MFAService on a fresh OkHttp client whose interceptor stamps every request
 * with the bearer token and the client id; JSON conversion uses snake_case naming.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun mfaService(): MFAService {
    val builder = OkHttpClient().newBuilder()
    // The token is read on each request, not at construction, so a request sent while Petram.token
    // is null throws NullPointerException from the interceptor. header() replaces any existing
    // value with the same name.
    builder.addInterceptor { chain ->
        val request = chain.request().newBuilder()
        chain.proceed(
            request
                .header("Authorization", "Bearer ${Petram.token!!.accessToken}")
                .header("X-Client-Id", Petram.clientID)
                .build()
        )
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
        .create(MFAService::class.java)
}
