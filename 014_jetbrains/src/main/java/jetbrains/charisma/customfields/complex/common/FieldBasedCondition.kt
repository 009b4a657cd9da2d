/*
 * Exposes a stored condition entity as a resource with three persisted properties: an optional
 * bundle project custom field, a flag for null values, and a collection of bundle elements. Reads
 * go through delegates that wrap the linked entities into resource objects. updateFrom copies all
 * three properties from another entity, mapping each incoming value to a stored element.
 */
package jetbrains.charisma.customfields.complex.common

import kotlin.reflect.KProperty1
import jetbrains.charisma.persistence.customfields.CustomFieldCondition
import jetbrains.charisma.persistence.customfields.wrapProjectCustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.gaprest.db.helpers.DirectedWrapper
import jetbrains.youtrack.gaprest.db.helpers.directed_collection
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd

open class FieldBasedCondition : CustomFieldCondition() {
    override val xdEntity: XdFieldBasedCondition
        get() = this.entity.toXd<XdFieldBasedCondition>()

    var field: BundleProjectCustomField<*, *>? by nullableDelegate<_, BundleProjectCustomField<*, *>> {
        // the linked entity is resolved through the project custom field wrapper
        object : DirectedWrapper<FieldBasedCondition, BundleProjectCustomField<*, *>>(
                BundleProjectCustomField::class.java,
                LinkMetaData(null, ChildLinkResourceFactory())) {
            /**
             * Reads the raw link and, when it is set, wraps it through wrapProjectCustomField and
             * casts it to the bundle kind. An unset link yields null.
             */
            override fun getValue(thisRef: FieldBasedCondition, property: KProperty<*>): BundleProjectCustomField<*, *>? {
                return getRawValue(property, thisRef)?.let {
                    this@FieldBasedCondition.wrapProjectCustomField(it) as BundleProjectCustomField<*, *>
                }
            }
        }
    }
    var showForNullValue: Boolean by boolean()
    // Values of any bundle kind: each linked entity is wrapped by its own entity type.
    var values: Collection<BundleElement> by directed_collection(BundleElement::class) { source, name, type ->
        object : LinkDatabaseEntities<FieldBasedCondition, BundleElement>(source, name, type) {
            // The requested type argument is ignored here, and BundleElement.wrap works only from
            // the stored entity.
            override fun wrapTarget(type: KClass<out BundleElement>, entity: jetbrains.exodus.entitystore.Entity) = BundleElement.wrap(entity)
        }
    }

    override fun updateFrom(that: Entity) {
        applyLink(that, FieldBasedCondition::field)
        apply(that, FieldBasedCondition::showForNullValue)
        // The values collection is applied from the other entity's values, with each one first
        // mapped through find.
        applyCollection(that, FieldBasedCondition::values as KProperty1<FieldBasedCondition, MutableCollection<BundleElement>>) { it.values.map { value -> value.find() } }
    }
}
