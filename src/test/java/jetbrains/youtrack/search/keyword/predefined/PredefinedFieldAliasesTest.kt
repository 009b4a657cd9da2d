/*
 * Loads messages.properties from the root of the class path and parses every value whose key
 * starts with "predefined_field." using PredefinedFieldAliasesHolder. Each parsed value must
 * contain at least one presentation alias. More than 20 such keys are required, so a missing or
 * wrong file fails the test.
 */
package jetbrains.youtrack.search.keyword.predefined

import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search fields take their names in queries from the default messages, read at the tracker's start. */
class PredefinedFieldAliasesTest {
    @Test
    fun everySearchFieldHasAPresentationAliasAndTheFlagsOfEachAlias() {
        val messages = Properties().apply {
            PredefinedFieldAliasesTest::class.java.getResourceAsStream("/messages.properties").use { load(it) }
        }
        val holder = PredefinedFieldAliasesHolder()
        val fields = messages.stringPropertyNames().filter { it.startsWith("predefined_field.") }
        assertTrue(fields.size > 20)
        for (field in fields) {
            assertTrue(field, holder.parse(messages.getProperty(field)).any { it.isPresentation })
        }
        // For "predefined_field.by", the aliases come in order "reporter" then "by". Only the
        // first is a sort alias, and ordinals count from 0.
        val reporter = holder.parse(messages.getProperty("predefined_field.by")).toList()
        assertEquals(listOf("reporter", "by"), reporter.map { it.alias })
        assertEquals(listOf(true, false), reporter.map { it.isSort })
        assertEquals(listOf(0, 1), reporter.map { it.ordinal })
    }
}
