/*
 * Checks that Smoother.push, fed an entry or null with a time in milliseconds, returns a word only
 * once it leads the recent frames, and keeps it over short empty gaps.
 */
package ru.cymeno.marikamera

import org.junit.Assert.assertEquals
import org.junit.Test

class SmootherTest {
    private val dog = Entry("собака", "пий", "собака", "соба́ка", true)
    private val cat = Entry("кошка", "пырыс", "кошка", "ко́шка", true)

    @Test fun aNewWordShowsOnlyOnceItLeads() {
        val s = Smoother()
        assertEquals(null, s.push(dog, 0))
        assertEquals(dog, s.push(dog, 100))
        assertEquals(dog, s.push(cat, 200))
        // Two dog and two cat frames: the assertion expects null.
        assertEquals(null, s.push(cat, 300))
        assertEquals(cat, s.push(cat, 400))
        // old frames leave the window
        assertEquals(dog, listOf(1500L, 1600L, 1700L).map { s.push(dog, it) }.last())
    }

    @Test fun aShortGapKeepsTheWord() {
        val s = Smoother()
        s.push(dog, 0); s.push(dog, 100)
        assertEquals(dog, s.push(null, 200))
        assertEquals(dog, s.push(null, 300))
        assertEquals(null, s.push(null, 3000))
    }
}
