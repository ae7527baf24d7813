package com.dorvetor.petram.networking

import androidx.lifecycle.MutableLiveData
import com.prof.rssparser.Parser
import retrofit2.Call
import retrofit2.http.GET

interface RSSService {
    /**
     * The feed is the base URL itself (see rssService).
     */
    @GET(".")
    fun perform(): Call<String>
}

/**
 * Called off the main thread, so the result is posted.
 */
suspend fun parseFeed(parser: Parser, xml: String, data: MutableLiveData<RSSResponse>) {
    try {
        data.postValue(RSSResponse(parser.parse(xml), null))
    } catch (e: Exception) {
        data.postValue(RSSResponse(null, Error.unknown("Failed to parse RSS feed")))
    }
}
