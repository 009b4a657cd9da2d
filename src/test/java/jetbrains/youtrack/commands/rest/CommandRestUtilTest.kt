package jetbrains.youtrack.commands.rest

import org.junit.Assert.assertEquals
import org.junit.Test

/** The command REST API takes its issues as '-'-separated, base-64, delta-encoded ids. */
class CommandRestUtilTest {
    @Test
    fun idsAreDeltasOfBase64NumbersBeyondTheIntRange() {
        assertEquals(listOf(2L, 3L, 77L), CommandRestUtil.toLongs("2-1-1A").toList())
        // seven digits: 64^6, past what an int power of 64 can hold
        assertEquals(listOf(68719476736L), CommandRestUtil.toLongs("1000000").toList())
        assertEquals(listOf(61L + 36 * 64), CommandRestUtil.toLongs("az").toList())
    }
}
