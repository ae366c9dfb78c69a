package ru.cymeno.marikamera

/**
 * Absent JSON keys load as empty strings, never null.
 */
data class Example(val mhr: String, val ru: String)
