package com.dorvetor.petram.models

import android.content.res.Resources
import java.net.URL

data class Asset(
    val id: String,
    val name: String?,
    val url: URL,
    val filestack: String?,
    val details: AssetDetails
) {

    /// Apply transformations on assets here. For example, resizing the photo based on size.
    /// Build a custom request for the filestack asset. We want to possibly resize the image based on its dimensions.
    fun assetURL(): URL {
        // Full display width in pixels from system resources, used as the resize threshold.
        val width = Resources.getSystem().displayMetrics.widthPixels

        /// Transform our asset as long it's filestack
        if (filestack == null) {
            // Assets without a filestack handle get no transform and keep their own URL.
            return url
        }

        /// Start building our transform
        var transform = URL("https://cdn.filestackcontent.com/auto_image/compress/")

        details.image?.let {
            // Only images wider than the screen get the resize step; narrower ones keep the plain
            // compress transform.
            if (it.width > width) {
                /**
                 * Images wider than the screen are resized to the screen width by filestack via
                 * their CDN. The trailing slash keeps the resize step when the handle is resolved.
                 */

                transform = URL("https://cdn.filestackcontent.com/auto_image/compress/resize=width:$width/")
            }
        }

        // The filestack handle is resolved against the transform URL.
        return URL(transform, filestack)
    }
}
