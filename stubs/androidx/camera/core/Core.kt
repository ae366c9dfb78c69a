// Stand-in for CameraX (a device: there is no camera here): the members the app calls. Frames are
// made from a picture file; see ProcessCameraProvider.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

interface ImageInfo {
    val rotationDegrees: Int
}

/** One frame: the picture, turned by [rotationDegrees] as a camera reports it. */
class ImageProxy(private val picture: Bitmap, private val onClose: () -> Unit) {
    val imageInfo: ImageInfo = object : ImageInfo { override val rotationDegrees = 0 }

    fun toBitmap(): Bitmap = picture.copy(Bitmap.Config.ARGB_8888, false)

    fun close() = onClose()
}

class Preview private constructor() : UseCase() {
    /** Receives the picture to show (a device would hand a surface request instead). */
    fun interface SurfaceProvider {
        fun onPicture(picture: Bitmap)
    }

    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}
