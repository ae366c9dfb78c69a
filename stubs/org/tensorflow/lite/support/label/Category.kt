// Stand-in for TensorFlow Lite Support's Category (its native library cannot load on a JVM).
package org.tensorflow.lite.support.label

class Category(val label: String, val score: Float)
