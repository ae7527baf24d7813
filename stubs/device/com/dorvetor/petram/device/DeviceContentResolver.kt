// Stands in for the device's content resolver under Robolectric (installed for every test by
// src/test/resources/robolectric.properties): as on a device, a web address is no content a
// provider serves, so opening it throws FileNotFoundException and callers (MaterialDrawer's
// ImageHolder for glyph URLs) load the image through their image loader instead. Robolectric's own
// resolver hands back a stream that fails on read.
package com.dorvetor.petram.device

import android.content.ContentResolver
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import java.io.FileNotFoundException
import java.io.InputStream

@Implements(ContentResolver::class)
class DeviceContentResolver : ShadowContentResolver() {
    @Implementation
    override fun openInputStream(uri: Uri): InputStream? {
        if (uri.scheme == "http" || uri.scheme == "https") throw FileNotFoundException("No content provider: $uri")
        return super.openInputStream(uri)
    }
}
