/*
 * Builds a Retrofit SSOService whose interceptor sends the client id, the bearer token when one is
 * present, and optional re-authentication credentials; JSON uses snake_case naming.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun ssoService(credentials: SSOCredentials? = null): SSOService {
    val builder = OkHttpClient().newBuilder()
    builder.addInterceptor { chain ->
        val request = chain.request().newBuilder()

        request.header("X-Client-Id", Petram.clientID)
        Petram.token?.let {
            request.header("Authorization", "Bearer ${it.accessToken}")
        }

        // When credentials are given, every request from this service carries them in a
        // Reauthenticate header in HTTP Basic form, which is Base64 of username:password.
        credentials?.let {
            request.header("Reauthenticate", Credentials.basic(credentials.username, credentials.password))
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
        .create(SSOService::class.java)
}
