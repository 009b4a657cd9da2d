/*
 * Answers name lookups and field-list queries over the Spring-injected list of PredefinedField
 * beans. Names are matched case-insensitively against each field's aliases, and for lookup also
 * its presentation. Every call rescans the list; nothing is cached. Filter lists keep fields with
 * a non-negative visualFilterPosition, ordered by it. Instant-typed queries get a fixed set of
 * three date fields instead.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.keyword.predefinedFieldCreated
import jetbrains.charisma.keyword.predefinedFieldResolved
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.keyword.predefinedFieldUpdated
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.IField
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldService")
class PredefinedFieldServiceImpl : PredefinedFieldService {

    @Autowired
    lateinit var predefinedFields: List<PredefinedField>

    override fun isPredefinedFieldName(name: String?) =
        name != null && predefinedFields.flatMap {
            it.aliases.asIterable()
        }.any { it.alias.toLowerCase() == name.toLowerCase() }

    /**
     * Duplicates are kept when two fields share an alias spelling.
     */
    override fun getAllPredefinedFieldNames(): Iterable<String> = predefinedFields.flatMap { it.aliases.asIterable() }
        .map { it.alias.toLowerCase() }

    /**
     * A presentation match wins over an alias match. If field A's presentation and field B's alias
     * both equal the input, A is returned.
     */
    override fun findPredefinedField(presentation: String): IField? = predefinedFields.firstOrNull {
        it.presentation.equals(presentation, true)
    } ?: predefinedFields.firstOrNull { field -> field.aliases.any { it.alias.equals(presentation, true) } }

    override fun getFeaturedFields(flag: AliasFlag): Iterable<IField> {
        // Keyed by lowercased alias, so values come out in alphabetical alias order. A later field
        // whose flagged alias lowercases to the same key replaces the earlier one.
        val result = sortedMapOf<String, PredefinedField>()
        for (field in predefinedFields) {
            // Only the first alias carrying the flag counts for each field; fields with none are
            // left out.
            field.aliases.firstOrNull { it.`is`(flag) }?.also {
                result[it.alias.toLowerCase()] = field
            }
        }
        return result.values
    }

    override fun getOneLineVisibleFields(): Iterable<IField> {
        return listOf(predefinedFieldTag)
    }

    /**
     * The user and includeNonFilterFields arguments are not consulted.
     */
    override fun getAccessibleFilterFields(
        user: Entity?,
        valueType: String?,
        includeNonFilterFields: Boolean
    ): Iterable<IField> = if (DatePredefinedField.INSTANT_FIELD_TYPE == valueType) {
        getInstantFields()
    } else
        filterFields

    /**
     * Recomputed on each access; a negative position hides the field from filter lists.
     */
    private val filterFields: Iterable<PredefinedField>
        get() = predefinedFields.filter { it.visualFilterPosition >= 0 }
            .sortedBy { it.visualFilterPosition }

    /**
     * Given a non-empty type set, fields are matched on valueType alone, ignoring
     * visualFilterPosition, and stay in injection order.
     */
    override fun getFilterFields(types: Set<String>?) = if (types.isNullOrEmpty()) {
        this.filterFields
    } else predefinedFields.filter { types.contains(it.valueType) }

    override fun getInstantFields(): Iterable<IField> = listOf(predefinedFieldCreated, predefinedFieldUpdated, predefinedFieldResolved)
}
