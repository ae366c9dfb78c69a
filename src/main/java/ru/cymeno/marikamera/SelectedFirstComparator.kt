/*
 * Compares pairs only by whether their first element equals the selected index, so equal results
 * leave order to the sort.
 */
package ru.cymeno.marikamera

/** Сортировка: выбранный item идёт последним. */
class SelectedFirstComparator(
    private val selected: Int,
) : Comparator<Pair<Int, Any?>> {
    override fun compare(a: Pair<Int, Any?>, b: Pair<Int, Any?>): Int =
        compareValues(a.first == selected, b.first == selected)
}
