/*
 * Builds a plain-text RSSService for an arbitrary feed host, with no auth headers.
 */
package com.dorvetor.petram.networking

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

fun rssService(url: String): RSSService {
    val builder = OkHttpClient().newBuilder()
    builder.addInterceptor { chain ->
        chain.proceed(chain.request())
    }

    val client = builder.build()

    // Retrofit needs a base URL ending in a slash, so one is appended when missing; an empty url
    // makes last() throw.
    val baseURL = if(url.last().toString() == "/") url else "$url/"
    return Retrofit.Builder()
        .addConverterFactory(ScalarsConverterFactory.create())
        .baseUrl(baseURL)
        .client(client)
        .build()
        .create(RSSService::class.java)
}
