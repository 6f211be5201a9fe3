/*
 * Checks that localTimeIn gives a time for a real zone id and null for an unknown one.
 */
package im.moria.app

import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class LocalTimeTest {
    @Test
    fun knownZoneGivesATimeAndUnknownZoneNone() {
        assertNotNull(localTimeIn("Europe/Lisbon"))
        assertNull(localTimeIn("Nowhere/Atlantis"))
    }
}
