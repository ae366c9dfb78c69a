/*
 * Turns a bitmap into dictionary words with boxes and centre points, using an on-device object
 * detector. The constructor first makes sure the model file is in files/models, copying it from
 * the assets only when it is absent. It then builds the detector, capped at 5 results in live mode
 * and 10 otherwise. After that, detect can be called for every frame or picture, and close
 * releases the detector when the caller is done.
 */
package ru.cymeno.marikamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.vision.detector.ObjectDetector
import java.io.File

/**
 * Распознаватель: детектор объектов на устройстве + словарь. Модель копируется из assets
 * в files/models/ (через .tmp, который переименовывается целиком); для живого режима
 * результатов меньше, чем для снимка.
 */
class Recognizer(context: Context, private val dictionary: Dictionary, live: Boolean) {
    private val detector: ObjectDetector

    init {
        val model = File(context.filesDir, "models/$MODEL")
        // A copy happens only when the model is missing, so every later construction reuses the
        // file already in files/models.
        if (!model.exists()) {
            model.parentFile!!.mkdirs()
            val tmp = File(model.path + ".tmp")
            context.assets.open(MODEL).use { input -> tmp.outputStream().use { input.copyTo(it) } }
            // The rename runs only after the whole copy is written, so an interrupted copy never
            // leaves a partial file under the model's name. A failed rename throws from the
            // constructor.
            if (!tmp.renameTo(model)) error("model copy failed")
        }
        val options = ObjectDetector.ObjectDetectorOptions.builder()
            .setMaxResults(if (live) 5 else 10)
            .setScoreThreshold(0.3f)
            .build()
        detector = ObjectDetector.createFromFileAndOptions(model, options)
    }

    /** Найденные предметы со статьёй словаря, лучшие первыми; без статьи — пропускаются. */
    fun detect(bitmap: Bitmap): List<Found> =
        detector.detect(TensorImage.fromBitmap(bitmap)).mapNotNull { d ->
            val c = d.categories.firstOrNull() ?: return@mapNotNull null
            // The label is tried first as a dictionary key and then through the ImageNet alias
            // map. A label neither knows drops the detection, so the list can be shorter than the
            // detector's output.
            val entry = dictionary.lookup(c.label) ?: dictionary.lookupImageNet(c.label) ?: return@mapNotNull null
            val b = d.boundingBox
            // The box is truncated to whole pixels, while the point keeps the exact float centre.
            // For example, a box of 200..380 × 20..140 gives the point (290, 80).
            Found(Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()),
                PointF(b.centerX(), b.centerY()), entry, c.label, c.score)
        }.sortedByDescending { it.conf }

    fun close() = detector.close()

    private companion object {
        const val MODEL = "detect.tflite"
    }
}
