package com.dorvetor.petram.models

import java.net.URL

data class Glyph(val asset: Asset?, val color: String?, val glyphUrl: URL?) {
    /**
     * A color alone still counts as empty.
     */
    fun isEmpty(): Boolean = asset == null && glyphUrl == null
    fun getURL(): URL? {
        // An explicit glyphUrl takes precedence over the asset's URL.
        return glyphUrl ?: asset?.assetURL()
    }
}
