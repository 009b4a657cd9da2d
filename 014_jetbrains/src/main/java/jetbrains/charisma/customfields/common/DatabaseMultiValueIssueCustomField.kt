/*
 * Exposes an issue's multi-valued entity field as a REST property whose element type is fixed by
 * each subclass through valueClass. Reading wraps every raw stored entity into that class. Writing
 * from a client payload runs the parent update, checks that the incoming field is of this kind,
 * then resolves every submitted value to a stored entity through findDatabaseEntity before the
 * collection is applied. The link metadata on the value delegate hands sub-resource requests to
 * the nested factory, which serves values of the same field.
 */
package jetbrains.charisma.customfields.common

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity as XodusEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.kt
import jetbrains.youtrack.gaprest.db.resource.XodusEntityFinder
import jetbrains.youtrack.gaprest.db.util.find

import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1

/**
 * Base class for multi-value fields containing entities
 */

@Suppress("LeakingThis")
abstract class DatabaseMultiValueIssueCustomField<ValueType : DatabaseEntity>(
        issue: Issue?,
        pcf: ProjectCustomField?
) : SecuredIssueCustomField(issue, pcf), XodusEntityFinder<Issue, ValueType> {

    @get:JsonIgnore
    abstract val valueClass : KClass<ValueType>

    @get:JsonIgnore
    open override val baseType : KClass<out ValueType>
            get() = valueClass


    /**
     * Requires the field to have been built with an issue; reading it on a field without one
     * throws a NullPointerException.
     */
    @get:JsonIgnore
    val parent: Issue get() = issue!!
    /**
     * The getter casts rawValue to an iterable of stored entities and silently drops any entry for
     * which kt yields null, and the delegate is wrapped with noopSecurityFilter.
     */
    private val valueDelegate = delegate {
        OneWayDelegateImpl<DatabaseMultiValueIssueCustomField<ValueType>, ValueType>(
                // raw entities of the field wrapped into the value class
                { field, _, _ -> (field.rawValue as Iterable<XodusEntity>).mapNotNull { kt(it, field.valueClass.java) } },
                valueClass,
                LinkMetaData(null, CustomChildLinkSequenceResourceFactory<ValueType>())
        )
    }.filter(noopSecurityFilter())

    /**
     * Reads and writes both go through valueDelegate; the getter casts whatever the delegate
     * returns to a mutable collection of the value type.
     */
    var value: MutableCollection<ValueType>
        get() = valueDelegate.getValue(this, this::value) as MutableCollection<ValueType>
        set(value) = valueDelegate.setValue(this, this::value, value)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // A payload that is not a multi-value database field is rejected with HTTP 400, naming
        // this field's id.
        if (that !is DatabaseMultiValueIssueCustomField<*>) {
            throw BadRequestException("Incompatible field type: $id")
        }

        @Suppress("UNCHECKED_CAST")
        applyCollection(that as DatabaseMultiValueIssueCustomField<ValueType>, DatabaseMultiValueIssueCustomField<ValueType>::value) {
            // Each submitted value is looked up individually; an id with no stored match aborts
            // the update with HTTP 400 naming that id, so a list of three values with one unknown
            // id fails as a whole request.
            it.value.map {
                findDatabaseEntity(it)
                        ?: throw BadRequestException(Localization.noFieldValueForId(it.id))
            }
        }
    }

    /**
     * The default lookup casts the submitted value and finds it by valueClass; it is internal and
     * open so subclasses in this module can replace the lookup.
     */
    internal open fun findDatabaseEntity(value: DatabaseEntity): ValueType? = (value as ValueType).find(valueClass.java)

    /**
     * The sub-resource of the value link: lists the values, and finds added ones through the
     * field's own lookup.
     */
    class CustomChildLinkSequenceResourceFactory<ValueType : DatabaseEntity> : ResourceFactory<DatabaseMultiValueIssueCustomField<ValueType>, Collection<ValueType>> {
        // Builds a fresh sub-resource per request from the parent field, the property and its
        // metadata.
        override fun getSubResourceForEntity(parent: DatabaseMultiValueIssueCustomField<ValueType>,
                                             property: KMutableProperty1<DatabaseMultiValueIssueCustomField<ValueType>, Collection<ValueType>>,
                                             meta: MetaData<DatabaseMultiValueIssueCustomField<ValueType>, Collection<ValueType>>): Any =
                MultiValueChildLinkSequenceResource(parent, property, meta)
    }
}
