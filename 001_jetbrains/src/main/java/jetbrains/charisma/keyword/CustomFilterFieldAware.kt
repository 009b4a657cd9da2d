/*
 * Spring service that handles custom fields for the FilterFieldAware contract. Entities reached by
 * id or through a to-one link are handed to categorizedFieldService to get the categorized IField.
 * Writing a field stores its customFieldPrototype on the link. The type "custom" works as a
 * wildcard for listing accessible fields.
 */
package jetbrains.charisma.keyword

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdUser
import org.springframework.stereotype.Service

@Service("customFilterFieldAware")
class CustomFilterFieldAware : FilterFieldAware {
    override val typeWildCard: String
        get() = ALL_CUSTOM_FIELDS_TYPE

    override fun find(id: String): IField? {
        // An unparsable or unknown id gives a null entity, so the result is null rather than an
        // exception.
        return findEntityById(id)?.let(categorizedFieldService::findCategorizedField)
    }

    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> {
        // For example, {"custom", "x"} becomes null, while {"x"} is passed through unchanged.
        val typesOfCustomFields = if (types.contains(ALL_CUSTOM_FIELDS_TYPE)) null else types
        return categorizedFieldService.getAccessibleFilterFields(user.entity, typesOfCustomFields, includeNonFilterFields)
    }

    override fun getFilterField(entity: Entity, linkName: String): IField? {
        val customField = AssociationSemantics.getToOne(entity, linkName)
        return customField?.let(categorizedFieldService::findCategorizedField)
    }

    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        // A null field, or one without a prototype, passes null to the link.
        DirectedAssociationSemantics.setToOne(entity, linkName, field?.customFieldPrototype)
    }

    override fun wrap(field: IField) = CustomFilterField(field)

    /**
     * Only prototyped fields are claimed. This routes them here in both FilterFieldAdapter and
     * FilterFieldAwareCollection.
     */
    override fun matches(field: IField) = field.isPrototyped

    companion object {
        private const val ALL_CUSTOM_FIELDS_TYPE = "custom"
    }
}
