package jetbrains.charisma.persistence.customfields

import org.junit.Assert.assertEquals
import org.junit.Test

/** A custom field's aliases are checked on every flush of its prototype (CustomFieldPrototypeImpl). */
class AliasTokenizerTest {
    @Test
    fun aliasesAreSplitOnCommasAndMalformedOrMissingLinesGiveNone() {
        assertEquals(listOf("fix for", "fix versions"), AliasTokenizer("fix for, fix versions").toList())
        // a field without aliases (the prototypes of priority and state) has none to check
        assertEquals(emptyList<String>(), AliasTokenizer(null).toList())
        assertEquals(emptyList<String>(), AliasTokenizer(",fix for").toList())
        assertEquals(emptyList<String>(), AliasTokenizer("due-date").toList())
    }
}
