/*
 * Builds Retrofit services for calls made before sign-in. Each factory creates a fresh client and
 * Retrofit, and an interceptor adds X-Client-Id plus, for login only, Basic credentials. Gson maps
 * snake_case keys but has no Component or Date adapters registered.
 */
package com.dorvetor.petram.networking

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.dorvetor.petram.Petram
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The services used before sign-in. They send X-Client-Id and no bearer token; with a username
 * and password, those go in a Basic Authorization header.
 */
private fun authenticationRetrofit(username: String? = null, password: String? = null): Retrofit {
    // Each call builds a new client, so the credentials captured by its interceptor belong to that
    // service alone.
    val builder = OkHttpClient().newBuilder()
    // An application interceptor runs once per call, before any redirects or cache lookup.
    builder.addInterceptor { chain ->
        val request = chain.request().newBuilder()
        request.header("X-Client-Id", Petram.clientID)
        // Both values must be non-null; if only one is given, no Authorization header is sent.
        if (username != null && password != null) {
            request.header("Authorization", Credentials.basic(username, password))
        }
        chain.proceed(request.build())
    }

    val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    return Retrofit.Builder()
        .baseUrl(Petram.host)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(builder.build())
        .build()
}

fun authenticationService(): AuthenticationService {
    return authenticationRetrofit().create(AuthenticationService::class.java)
}

/**
 * Credentials are fixed when the service is built, so other credentials need a new LoginService.
 */
fun loginService(username: String, password: String): LoginService {
    return authenticationRetrofit(username, password).create(LoginService::class.java)
}

fun forgotService(): ForgotService {
    return authenticationRetrofit().create(ForgotService::class.java)
}

fun onboardingService(): OnboardingService {
    return authenticationRetrofit().create(OnboardingService::class.java)
}
