// Stand-in for QRGenerator (androidmads.library.qrgenearator), which no registry here serves: the
// text is encoded as a square QR code bitmap, black on white, by zxing.
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// Only TEXT_TYPE is used, which encodes the data as it is; the bundle serves other types.
class QRGEncoder(private val data: String, bundle: Bundle?, type: String, private val dimension: Int) {
    fun encodeAsBitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
