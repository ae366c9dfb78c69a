package ru.cymeno.marikamera

/** Кадр-обёртка: размер исходной картинки (для проекции) + найденные слова. */
data class Frame(val w: Int, val h: Int, val items: List<Found>)
