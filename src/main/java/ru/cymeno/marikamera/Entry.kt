/*
 * Holds one dictionary entry; title falls back from word to ruStress to ru when a field is blank.
 */
package ru.cymeno.marikamera

data class Entry(val label: String, val word: String, val ru: String,
                 val ruStress: String, val needsCheck: Boolean,
                 val def: Definition? = null) {
    val noMhr get() = word.isBlank()
    val title get() = word.ifBlank { ruStress.ifBlank { ru } }
}
