package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlin.reflect.KProperty1

/** The DAOs of the service, for the value patterns of the search language. */
val daoContainer: JetPassDAOContainer by SpringUtils.bean()

/** The outcome of matching a value: whether it matched, and the value it stands for. */
class SimpleValueMatcher<out T>(override val matches: Boolean, override val value: T?) : ValueMatcher<T>

/** Value patterns that take any text. */
object QValue {
    /** Any text is a value; it stands for itself. */
    val value: ValuePattern<String> = object : ValuePattern<String> {
        override val placeholder: String = "{value}"
        override val description: String = "Any value"
        override fun matcher(value: String): ValueMatcher<String> = SimpleValueMatcher(true, value)
        override fun suggest(matchedText: String): Iterable<NameOption> = emptyList()
    }
}

/** The text matches if an entity of the type has it as the value of the property. */
fun <T : XdEntity> XdEntityType<T>.match(value: String, property: KProperty1<T, String?>): ValueMatcher<String> =
        SimpleValueMatcher(all().query(property eq value).isNotEmpty(), value)

/** How the suggestions of a value are made: from which property, in which group of options. */
class SuggestBuilder<T : XdEntity> {
    /** The group the options are shown in. */
    var group: String? = null

    /** The description of the options. */
    var description: String? = null

    internal val properties = ArrayList<KProperty1<T, String?>>()

    /** Suggests the values of the property. */
    fun byProperty(property: KProperty1<T, String?>) {
        properties.add(property)
    }
}

/** The most values suggested at once. */
const val MAX_SUGGESTIONS = 20

/**
 * The values of the properties the builder names that start with the text (ignoring case),
 * distinct and sorted, as options.
 */
fun <T : XdEntity> XdEntityType<T>.suggest(matchedText: String, init: SuggestBuilder<T>.() -> Unit): Iterable<NameOption> =
        suggestFrom(all(), matchedText, init)

internal fun <T : XdEntity> suggestFrom(source: XdQuery<T>, matchedText: String, init: SuggestBuilder<T>.() -> Unit): List<NameOption> {
    val builder = SuggestBuilder<T>().apply(init)
    return source.asSequence()
            .flatMap { entity -> builder.properties.asSequence().mapNotNull { it.get(entity) } }
            .filter { it.startsWith(matchedText, ignoreCase = true) }
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .take(MAX_SUGGESTIONS)
            .map { NameOption(it, builder.description, builder.group) }
            .toList()
}

/**
 * A value that is the value of a property of the entities of a type (e.g. a name): it matches if
 * a readable entity has it, and the values of the readable entities are suggested.
 */
class PropertyValuePattern<T : XdEntity>(
        override val placeholder: String,
        override val description: String,
        val entityType: XdEntityType<T>,
        val property: KProperty1<T, String?>,
        init: PropertyValuePattern<T>.() -> Unit = {}
) : ValuePattern<String> {

    /** Narrows the entities to those the current principal may read; all of them by default. */
    var filterIsReadable: XdQuery<T>.() -> XdQuery<T> = { this }

    /** The group the suggested options are shown in. */
    var group: String? = null

    init {
        init()
    }

    private val readable: XdQuery<T> get() = entityType.all().filterIsReadable()

    override fun matcher(value: String): ValueMatcher<String> =
            SimpleValueMatcher(readable.query(property eq value).isNotEmpty(), value)

    override fun suggest(matchedText: String): Iterable<NameOption> {
        val pattern = this
        return suggestFrom(readable, matchedText) {
            group = pattern.group
            description = pattern.description
            byProperty(pattern.property)
        }
    }
}
