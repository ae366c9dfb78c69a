// Stand-in for CameraX's PreviewView (a device: there is no camera here): shows the picture that
// the camera stand-in delivers, scaled as its scaleType says.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER, FIT_CENTER }

    var scaleType = ScaleType.FILL_CENTER

    private val image = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    val surfaceProvider = Preview.SurfaceProvider { picture ->
        image.scaleType = if (scaleType == ScaleType.FILL_CENTER) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        image.setImageBitmap(picture)
    }
}
