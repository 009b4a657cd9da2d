/*
 * Parses filter query strings against one field context and one tuple context, and runs them
 * through an Executor that renders each query node as a string, so every expected string shows how
 * the query was parsed. The field context knows state and the hash field; the tuple context knows
 * tag with the fields Name and owner; Words supplies the value patterns for all of them. The tests
 * cover how conditions combine with and, or and not, how tuples choose their executor, which names
 * and fields are refused, and that syntax errors raise InvalidQueryException.
 */
package jetbrains.gap.filter.query.execute

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ExecutableFieldNameContext
import jetbrains.gap.filter.query.context.execute.ExecutableTupleNameContext
import jetbrains.gap.filter.query.context.execute.FieldExecutor
import jetbrains.gap.filter.query.context.execute.TupleExecutor
import jetbrains.gap.filter.query.context.execute.UnknownTupleException
import jetbrains.gap.filter.query.context.execute.UnknownTupleFieldsCombinationException
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A filter query parsed against executable name contexts and run by an Executor into a string. */
class FilterExecutorTest {
    private val fields = ExecutableFieldNameContext<String> { a, b -> "$a+$b" }.apply {
        // state accepts Open and Fixed and renders "state=<word>"; the hash field name accepts
        // Unresolved.
        putAll(mapOf(
                "state" to listOf(FieldExecutor(Words("Open", "Fixed")) { "state=$it" }),
                Executor.HASH_FIELD_NAME to listOf(FieldExecutor(Words("Unresolved")) { "unresolved" })))
    }
    private val tuples = ExecutableTupleNameContext<String>().apply {
        // tag takes Name and owner; the rendered values come from Words, so they are spelled as
        // given here, not as typed in the query.
        putAll(mapOf("tag" to listOf(TupleExecutor(mapOf("Name" to Words("foo", "bar"), "owner" to Words("me"))) {
            "tag(${it.getValue("name").value},${it.getValue("owner").value})"
        })))
    }

    private val executor = object : Executor<String>() {
        override fun not(operand: String) = "!$operand"
        override fun and(left: String, right: String) = "($left & $right)"
        override fun or(left: String, right: String) = "($left | $right)"
        // A field whose context yields no result renders as "?".
        override fun field(name: String, value: String) = fields.getFieldValueContext(name).execute(value) ?: "?"
        override fun hashValue(value: String) = "#$value"
        override fun text(value: String, phrase: Boolean) = if (phrase) "\"$value\"" else "text($value)"
        // A tuple whose execution yields no result renders as "none"; in the test, baz is not
        // among foo and bar.
        override fun tuple(name: String, fields: List<Pair<String, String>>) =
                tuples.getFieldNameContext(name).execute(fields) ?: "none"
    }

    /**
     * Each query is parsed with both contexts and then executed.
     */
    private fun run(query: String) = executor.execute(FilterQuery(query, fields, tuples))

    @Test
    fun fieldValuesAreOredAndGroupsAnded() {
        // "State: open, Fixed" matches Open and Fixed and the two are or-ed; the bare words become
        // text(foo bar); "not #Unresolved" becomes !#Unresolved; the groups are and-ed from left
        // to right.
        assertEquals("(((state=Open | state=Fixed) & text(foo bar)) & !#Unresolved)",
                run("State: open, Fixed foo bar and not #Unresolved"))
        // A quoted value reaches text with phrase set, so it renders in quotes rather than as
        // text(...).
        assertEquals("((state=Open & \"a b\") | text(x))", run("(state: Open \"a b\") or x"))
    }

    @Test
    fun tuplesRunTheExecutorTheirFieldsFit() {
        // Tuple and field names match ignoring case: TAG, NAME and Owner all resolve.
        assertEquals("tag(foo,me)", run("TAG(NAME: foo, Owner: me)"))
        assertEquals("none", run("tag(name: baz, owner: me)"))
        // An unknown tuple name and an unknown field of a known tuple raise different exceptions.
        assertThrows(UnknownTupleException::class.java) { run("label(name: foo)") }
        assertThrows(UnknownTupleFieldsCombinationException::class.java) { run("tag(color: red)") }
    }

    @Test
    fun syntaxErrorsAreNotExecuted() {
        // An unmatched parenthesis and a missing value are rejected before anything is executed.
        assertThrows(InvalidQueryException::class.java) { run("state: Open)") }
        assertThrows(InvalidQueryException::class.java) { run("state:") }
    }
}

/** Accepts the given words ignoring case; the value is the word as given here. */
internal class Words(private vararg val words: String) : ValuePattern<String> {
    override val placeholder = "{word}"
    override val description = "a word"
    override fun matcher(value: String) = object : ValueMatcher<String> {
        // The value is the word as given here, so "open" yields "Open"; when no word matches it is
        // null and matches is false.
        override val value = words.firstOrNull { it.equals(value, ignoreCase = true) }
        override val matches = this.value != null
    }
    /**
     * Suggests every word starting with the typed text, ignoring case: "f" offers foo and Fixed in
     * their own lists.
     */
    override fun suggest(matchedText: String) =
            words.filter { it.startsWith(matchedText, ignoreCase = true) }.map { NameOption(it) }
}
