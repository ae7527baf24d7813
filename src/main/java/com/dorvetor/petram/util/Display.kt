package com.dorvetor.petram.util

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics

/**
 * Converts density-independent pixels to screen pixels for the device's density.
 */
fun convertDpToPixel(dp: Float, context: Context): Float {
    return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

/**
 * True when white text reads better than black on the colour, judged by its perceived brightness.
 */
fun isColorDark(color: Int): Boolean {
    val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
    return darkness >= 0.5
}
