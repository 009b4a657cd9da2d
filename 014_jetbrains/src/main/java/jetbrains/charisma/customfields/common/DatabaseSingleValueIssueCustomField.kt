/*
 * Single-entity counterpart of the multi-value field: the value property reads and writes through
 * a ValueDelegate, which converts the raw stored entity to valueClass. updateFrom copies the
 * incoming value after resolving it to a stored entity, while a null incoming value is passed on
 * as null without a lookup.
 */
package jetbrains.charisma.customfields.common

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusEntityFinder
import jetbrains.youtrack.gaprest.db.util.find

import kotlin.reflect.KClass

/**
 * Base class for single-value field containing entity
 */

abstract class DatabaseSingleValueIssueCustomField<ValueType: DatabaseEntity>(
        issue: Issue? = null,
        pcf: ProjectCustomField? = null
) : SecuredIssueCustomField(issue, pcf), SingleValueIssueCustomField<ValueType>, XodusEntityFinder<Issue, ValueType> {

    @get:JsonIgnore
    abstract val valueClass : KClass<ValueType>

    @get:JsonIgnore
    val parent: Issue get() = issue!!

    /**
     * The delegate receives this field as its owner, so it reads and writes this same field's
     * rawValue and project custom field.
     */
    private val valueDelegate = nullableDelegate<DatabaseSingleValueIssueCustomField<*>, DatabaseEntity> { ValueDelegate(this, PropertyMetaData()) }

    override var value: ValueType?
        get() = valueDelegate.getValue(this, this::value) as ValueType?
        set(value) = valueDelegate.setValue(this, this::value, value)

    @get:JsonIgnore
    open override val baseType : KClass<out ValueType>
            get() = valueClass

    /**
     * Does not call super.updateFrom or check the payload type, so only the apply step below runs
     * here.
     */
    override fun updateFrom(that: Entity) {
        apply(that, DatabaseSingleValueIssueCustomField<ValueType>::value) {
            it.value?.let {
                // A non-null value whose id matches no stored entity raises HTTP 400 with a
                // localized message naming that id.
                findDatabaseEntity(it) ?: throw BadRequestException(Localization.noFieldValueForId(it.id))
            }
        }
    }

    internal open fun findDatabaseEntity(value: DatabaseEntity): ValueType? = (value as ValueType).find(valueClass.java)

}
