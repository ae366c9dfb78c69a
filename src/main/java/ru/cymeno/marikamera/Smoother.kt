package ru.cymeno.marikamera

/**
 * Сглаживание живого слова: запись возвращается, когда она лидирует среди кадров последних
 * [windowMs] (встречается чаще любой другой и не реже [minHits] раз); пока лидера нет — null,
 * и показанное слово остаётся. Кадры без находок панель сразу не очищают.
 */
class Smoother(private val windowMs: Long = 1200, private val minHits: Int = 2) {
    private val recent = ArrayDeque<Pair<Long, Entry?>>()

    fun push(entry: Entry?, nowMillis: Long): Entry? {
        recent.addLast(nowMillis to entry)
        while (recent.first().first < nowMillis - windowMs) recent.removeFirst()
        val counts = recent.mapNotNull { it.second }.groupBy { it.label }
        val top = counts.values.maxByOrNull { it.size } ?: return null
        val lead = top.size >= minHits && counts.values.count { it.size == top.size } == 1
        return if (lead) top.last() else null
    }
}
