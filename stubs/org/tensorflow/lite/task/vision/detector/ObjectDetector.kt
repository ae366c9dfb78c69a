// Stand-in for TensorFlow Lite Task's ObjectDetector (its native library cannot load on a JVM).
// Its rule: the model file lists labels, each with a colour (lines "#RRGGBB<tab>label"); each
// connected patch of a listed colour (nearest listed colour, each channel within 40), larger than
// 20 pixels, is one detection with that label, its bounding box, and the share of the box that
// the patch fills as its score; best first, cut to max results and the score threshold.
package org.tensorflow.lite.task.vision.detector

import android.graphics.Color
import android.graphics.RectF
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.label.Category
import java.io.File
import kotlin.math.abs

class Detection(val boundingBox: RectF, val categories: List<Category>)

class ObjectDetector private constructor(private val colors: IntArray, private val labels: List<String>, private val options: ObjectDetectorOptions) {

    fun detect(image: TensorImage): List<Detection> {
        val bmp = image.bitmap
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val known = HashMap<Int, Int>()
        val cls = IntArray(w * h) { i -> known.getOrPut(px[i] and 0xFFFFFF) { nearest(px[i]) } }
        val seen = BooleanArray(w * h)
        val stack = IntArray(w * h)
        val out = ArrayList<Detection>()
        for (start in 0 until w * h) {
            val c = cls[start]
            if (c < 0 || seen[start]) continue
            var n = 0
            var top = 0
            stack[top++] = start
            seen[start] = true
            var l = w; var t = h; var r = -1; var b = -1
            fun visit(j: Int) { if (!seen[j] && cls[j] == c) { seen[j] = true; stack[top++] = j } }
            while (top > 0) {
                val i = stack[--top]
                n++
                val x = i % w
                val y = i / w
                if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
                if (x > 0) visit(i - 1)
                if (x < w - 1) visit(i + 1)
                if (y > 0) visit(i - w)
                if (y < h - 1) visit(i + w)
            }
            if (n <= 20) continue
            val score = n.toFloat() / ((r - l + 1) * (b - t + 1))
            if (score >= options.scoreThreshold) {
                out += Detection(RectF(l.toFloat(), t.toFloat(), r + 1f, b + 1f), listOf(Category(labels[c], score)))
            }
        }
        return out.sortedByDescending { it.categories[0].score }.take(options.maxResults)
    }

    private fun nearest(p: Int): Int {
        var best = -1
        var bestD = 41
        for (k in colors.indices) {
            val d = maxOf(abs(Color.red(p) - Color.red(colors[k])), abs(Color.green(p) - Color.green(colors[k])),
                abs(Color.blue(p) - Color.blue(colors[k])))
            if (d < bestD) { bestD = d; best = k }
        }
        return best
    }

    fun close() {}

    class ObjectDetectorOptions private constructor(val maxResults: Int, val scoreThreshold: Float) {
        class Builder {
            private var maxResults = -1
            private var scoreThreshold = 0f
            fun setMaxResults(n: Int) = apply { maxResults = n }
            fun setScoreThreshold(s: Float) = apply { scoreThreshold = s }
            fun build() = ObjectDetectorOptions(if (maxResults < 0) Int.MAX_VALUE else maxResults, scoreThreshold)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromFileAndOptions(modelFile: File, options: ObjectDetectorOptions): ObjectDetector {
            val rows = modelFile.readLines().mapNotNull { Regex("^#([0-9A-Fa-f]{6})\t(.+)$").find(it.trim('\r')) }
            require(rows.isNotEmpty()) { "no labels in model ${modelFile.name}" }
            return ObjectDetector(rows.map { (0xFF000000 or it.groupValues[1].toLong(16)).toInt() }.toIntArray(),
                rows.map { it.groupValues[2] }, options)
        }
    }
}
