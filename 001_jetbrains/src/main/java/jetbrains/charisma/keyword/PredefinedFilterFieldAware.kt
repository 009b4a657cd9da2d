/*
 * A Spring service that serves predefined fields to the filter-field code. Lookup and listing go
 * through predefinedFieldService, while storage on an entity goes through
 * PrimitiveAssociationSemantics. An entity keeps the field's uniqueId as a primitive property
 * under linkName, and reading it back resolves that string with find.
 */
package jetbrains.charisma.keyword

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdUser

import org.springframework.stereotype.Service

@Service("predefinedFilterFieldAware")
public class PredefinedFilterFieldAware : FilterFieldAware {


    public override val typeWildCard: String
        get() = ALL_PREDEFINED_FIELDS_TYPE

    public override fun find(id: String): IField? {
        return predefinedFieldService.findPredefinedField(id)
    }

    public override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> {
        // If the set contains the wildcard "predefined", null is passed to the service instead of
        // the set. For example, {"predefined", "x"} becomes null, while {"x"} is passed as is.
        val predefinedTypes = if (types.contains(ALL_PREDEFINED_FIELDS_TYPE)) { null } else { types }
        return predefinedFieldService.getFilterFields(predefinedTypes)
    }

    public override fun getFilterField(entity: Entity, linkName: String): IField? {
        // A missing property gives null without any lookup.
        val id = PrimitiveAssociationSemantics.get(entity, linkName, String::class.java, null) as String?
        return if (id != null) { find(id) } else { null }
    }

    public override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        // A null field stores null; otherwise the field's uniqueId is written.
        PrimitiveAssociationSemantics.set(entity, linkName, field?.uniqueId as Comparable<*>?)
    }

    public override fun matches(field: IField): Boolean {
        // This accepts only fields flagged as predefined.
        return field.isPredefined
    }

    public override fun wrap(field: IField): PredefinedFilterField {
        return PredefinedFilterField(field)
    }

    companion object {
        private const val ALL_PREDEFINED_FIELDS_TYPE = "predefined"
    }


}
