/*
 * Turns a video link into an embeddable URL by trying a YouTube rewrite, then Vimeo, then the link
 * as given. A link that java.net.URL cannot parse yields null.
 */
package com.dorvetor.petram.models.components

import android.net.Uri
import com.dorvetor.petram.models.Component
import com.dorvetor.petram.models.ComponentType
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

class VideoComponent(id: String, name: String, type: String, val title: String?, val video: String) : Component(id, name, type) {
    override fun componentType(): ComponentType {
        return ComponentType.Video
    }

    private fun videoURL(): URL? {
        try {
            return URL(video)
        } catch (e: Exception) {
            return null
        }
    }

    fun embedURL(): URL? {
        return youtubeURL() ?: vimeoURL() ?: videoURL()
    }

    private fun youtubeURL(): URL? {
        val url = videoURL() ?: return null
        if (url.host == "youtu.be") {
            val path = url.path.removePrefix("/")
            return URL("https://www.youtube.com/embed/$path")
        }

        if (url.toString().startsWith("https://www.youtube.com/embed")) return url
        if (url.toString().startsWith("http://www.youtube.com/embed")) return url

        val embedId = Uri.parse(url.toString()).getQueryParameter("v") ?: return null
        return URL("https://www.youtube.com/embed/$embedId")
    }

    private fun vimeoURL(): URL? {
        val url = videoURL() ?: return null
        val host = url.host

        if (host.contains("vimeo", true)) {
            val uri = try { URI(url.toString()) } catch (e: URISyntaxException) { return null }
            val path = uri.path
            val videoID =  path.substring(path.lastIndexOf('/')+1)
            return URL("https://player.vimeo.com/video/$videoID")
        }

        return null
    }
}
