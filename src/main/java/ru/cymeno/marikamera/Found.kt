package ru.cymeno.marikamera

import android.graphics.PointF
import android.graphics.Rect

/**
 * Одно обнаруженное слово на кадре: коробка, центр, запись словаря, «сырой» класс и уверенность.
 * [points] — точки для отметок; по умолчанию только [point].
 */
data class Found(val box: Rect?, val point: PointF, val entry: Entry, val enLabel: String, val conf: Float,
                 val points: List<PointF> = listOf(point),
                 /** Форма носителя: плоский массив x,y,x,y,… в пикс. кадра. */
                 val outline: FloatArray? = null)
