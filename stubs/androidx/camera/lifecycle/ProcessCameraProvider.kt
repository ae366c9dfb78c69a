// Stand-in for CameraX's ProcessCameraProvider (a device: there is no camera here). Once bound,
// while the lifecycle owner is started, it hands the analyzer a frame made from a picture file a
// few times a second, on the analyzer's executor, the next only after the last was closed; it
// stops on unbindAll or when the owner is destroyed. The picture file is the system property
// camera.picture, by default stubs/camera.png.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.Timer
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.fixedRateTimer

class ProcessCameraProvider private constructor() {
    private var timer: Timer? = null

    fun unbindAll() {
        timer?.cancel()
        timer = null
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        unbindAll()
        val path = System.getProperty("camera.picture", "stubs/camera.png")
        val picture: Bitmap = BitmapFactory.decodeFile(path) ?: error("no camera picture: $path")
        val main = Handler(Looper.getMainLooper())
        useCases.filterIsInstance<Preview>().forEach { p -> main.post { p.surfaceProvider?.onPicture(picture) } }
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val busy = AtomicBoolean(false)
        val t = fixedRateTimer("camera", true, 100L, 250L) {
            if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || !busy.compareAndSet(false, true)) return@fixedRateTimer
            val proxy = ImageProxy(picture) { busy.set(false) }
            try {
                analysis.executor!!.execute { analysis.analyzer!!.analyze(proxy) }
            } catch (e: RuntimeException) {
                cancel() // the executor was shut down
            }
        }
        timer = t
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) t.cancel()
        })
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Ready(instance)
    }

    /** A future that is already done. */
    private class Ready<T>(private val value: T) : ListenableFuture<T> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }
}
