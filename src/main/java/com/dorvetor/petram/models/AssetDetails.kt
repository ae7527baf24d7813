package com.dorvetor.petram.models

/**
 * image is set for image assets, with their size in pixels.
 */
class AssetDetails(val image: Image?) {
    class Image(val width: Int, val height: Int)
}
