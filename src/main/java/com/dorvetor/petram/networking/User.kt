/*
 * Builds a Retrofit UserService whose interceptor requires a stored token and adds it, with the
 * client id, to every request; JSON uses snake_case naming.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

fun userService(): UserService {
    val builder = OkHttpClient().newBuilder()
    // Petram.token is dereferenced with !! each time a request runs, so calling before login
    // throws NullPointerException at send time, not here.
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
        .create(UserService::class.java)
}
