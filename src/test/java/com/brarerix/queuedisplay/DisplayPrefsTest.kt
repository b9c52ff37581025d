/*
 * Runs under Robolectric and checks DisplayPrefs.parsePaste and normalizeBase against fixed
 * inputs, each assertion giving the expected base-address and token pair or cleaned address.
 */
package com.brarerix.queuedisplay

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayPrefsTest {
    @Test
    fun parsePasteReadsEachFormAndNormalizeBaseCleansTheAddress() {
        assertEquals("http://h.test:8080" to "abcd1234", DisplayPrefs.parsePaste(" http://h.test:8080/queue-display/?t=abcd1234 "))
        // Without a host the base half is null; blank input gives null for both.
        assertEquals(null to "abcd1234", DisplayPrefs.parsePaste("/queue-display/?t=abcd1234"))
        assertEquals(null to "abcd1234", DisplayPrefs.parsePaste("token=abcd1234"))
        assertEquals(null to "abcd1234", DisplayPrefs.parsePaste("abcd1234"))
        assertEquals(null to null, DisplayPrefs.parsePaste("  "))

        assertEquals("http://h.test:8080", DisplayPrefs.normalizeBase("http://h.test:8080/"))
        // Without a scheme, https is prefixed; blank input gives a fixed default.
        assertEquals("https://h.test", DisplayPrefs.normalizeBase(" h.test/ "))
        assertEquals("https://queue.example", DisplayPrefs.normalizeBase(" "))
    }
}
