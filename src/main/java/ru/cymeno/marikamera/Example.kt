package ru.cymeno.marikamera

/**
 * Absent JSON keys load as empty strings, never null.
 */
data class Example(val mhr: String, val ru: String)

/** Толкование слова: ударная форма, значения и источник. */
data class Definition(val stress: String, val senses: List<Sense>, val source: String)

/** Одно значение: текст [d], помета [lab] и примеры [ex]. */
data class Sense(val d: String, val lab: String, val ex: List<Example>)
