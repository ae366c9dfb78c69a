// Stand-in for TensorFlow Lite Support's TensorImage (its native library cannot load on a JVM):
// holds the picture for the detector stand-in.
package org.tensorflow.lite.support.image

import android.graphics.Bitmap

class TensorImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = TensorImage(bitmap)
    }
}
