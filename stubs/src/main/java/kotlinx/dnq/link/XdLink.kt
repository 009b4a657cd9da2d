// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndType
import kotlinx.dnq.RequiredPropertyUndefinedException
import kotlinx.dnq.TemplateEntityHandler
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdPropertyDelegate
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * A link of an entity class to entities of [targetType] ([V] is what the property reads as).
 * Directed links only change their own end; a link declared with its opposite property
 * (undirected, or a parent/child aggregation) keeps the opposite end in step on every change.
 */
abstract class XdLink<R : XdEntity, T : XdEntity, V>(
        private val targetTypeProvider: () -> XdEntityType<T>,
        dbPropertyName: String?,
        val oppositeProperty: KProperty1<*, *>?,
        val cardinality: AssociationEndCardinality,
        val endType: AssociationEndType,
        val onDelete: OnDeletePolicy,
        val onTargetDelete: OnDeletePolicy
) : XdPropertyDelegate<R, V>(dbPropertyName) {

    val targetType: XdEntityType<T> by lazy { targetTypeProvider() }

    /** The delegate of the opposite end, for undirected links and aggregations. */
    @Suppress("UNCHECKED_CAST")
    val oppositeLink: XdLink<T, R, *>? by lazy {
        val p = oppositeProperty ?: return@lazy null
        XdModel.delegateOf(p) as? XdLink<T, R, *> ?: throw IllegalStateException("No link delegate found for ${p.name}")
    }

    val isMultiple: Boolean get() = cardinality.isMultiple

    val isRequired: Boolean get() = cardinality == AssociationEndCardinality._1 || cardinality == AssociationEndCardinality._1_n

    /** Makes [source]'s end point to (or contain) [target]; called from the opposite end. */
    internal abstract fun attach(source: Entity, target: Entity)

    /** Removes [target] from [source]'s end; called from the opposite end. */
    internal abstract fun detach(source: Entity, target: Entity)

    override fun placeholder(): Any? = null

    override fun toStored(value: Any?): Comparable<*>? = throw UnsupportedOperationException("A link is compared by LinkEqual")

    companion object {
        /** The entity type of the class that declares the property. */
        @Suppress("UNCHECKED_CAST")
        fun <T : XdEntity> typeOfOwner(property: KProperty1<*, *>): XdEntityType<T> {
            val owner = XdModel.ownerOf(property) ?: throw IllegalStateException("Can't tell the owner class of ${property.name}")
            return XdModel.entityTypeOfClass(owner) as? XdEntityType<T>
                    ?: throw IllegalStateException("${owner.name} has no entity type companion")
        }
    }
}

/** A link to at most one entity ([V] is T? for 0..1 and T for 1). */
open class XdToOneLink<R : XdEntity, T : XdEntity, V : T?>(
        targetTypeProvider: () -> XdEntityType<T>,
        dbPropertyName: String?,
        oppositeProperty: KProperty1<*, *>?,
        cardinality: AssociationEndCardinality,
        endType: AssociationEndType,
        onDelete: OnDeletePolicy,
        onTargetDelete: OnDeletePolicy
) : XdLink<R, T, V>(targetTypeProvider, dbPropertyName, oppositeProperty, cardinality, endType, onDelete, onTargetDelete) {

    override fun read(thisRef: R, property: KProperty<*>): V {
        val target = thisRef.entity.getLink(dbName(property))
        if (target == null && isRequired) {
            throw RequiredPropertyUndefinedException(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return target?.toXd<T>() as V
    }

    override fun write(thisRef: R, property: KProperty<*>, value: V) {
        val name = dbName(property)
        val source = thisRef.entity
        val old = source.getLink(name)
        val new = value?.entity
        if (old == new) return
        val opposite = oppositeLink
        if (old != null && opposite != null) opposite.detach(old, source)
        if (new == null) {
            if (old != null) source.deleteLink(name, old)
        } else {
            source.setLink(name, new)
            opposite?.attach(new, source)
        }
    }

    override fun attach(source: Entity, target: Entity) {
        val previous = source.getLink(dbName)
        if (previous == target) return
        if (previous != null) oppositeLink?.detach(previous, source)
        source.setLink(dbName, target)
    }

    override fun detach(source: Entity, target: Entity) {
        if (source.getLink(dbName) == target) source.deleteLink(dbName, target)
    }

    /** Inside a filter: records the link read and gives a template of the target that records further reads. */
    override fun readInTemplate(template: TemplateEntityHandler, property: KProperty<*>): V {
        val context = template.context
        context?.recordAccess(template.path, this)
        @Suppress("UNCHECKED_CAST")
        return XdModel.newTemplate(targetType.entityClass, TemplateEntityHandler(targetType.entityType, context, template.path + this)) as V
    }
}

/** A link to many entities, read as a query that also adds and removes. */
open class XdToManyLink<R : XdEntity, T : XdEntity>(
        targetTypeProvider: () -> XdEntityType<T>,
        dbPropertyName: String?,
        oppositeProperty: KProperty1<*, *>?,
        cardinality: AssociationEndCardinality,
        endType: AssociationEndType,
        onDelete: OnDeletePolicy,
        onTargetDelete: OnDeletePolicy
) : XdLink<R, T, XdMutableQuery<T>>(targetTypeProvider, dbPropertyName, oppositeProperty, cardinality, endType, onDelete, onTargetDelete) {

    override fun read(thisRef: R, property: KProperty<*>): XdMutableQuery<T> = LinkQuery(thisRef.entity, dbName(property))

    override fun write(thisRef: R, property: KProperty<*>, value: XdMutableQuery<T>) {
        throw UnsupportedOperationException("A to-many link is changed through its query")
    }

    override fun attach(source: Entity, target: Entity) {
        source.addLink(dbName, target)
    }

    override fun detach(source: Entity, target: Entity) {
        source.deleteLink(dbName, target)
    }

    private inner class LinkQuery(val source: Entity, val name: String) : XdMutableQuery<T>(targetType) {
        override val entityIterable: Iterable<Entity> get() = source.getLinks(name)

        override fun add(entity: T) {
            if (source.addLink(name, entity.entity)) {
                oppositeLink?.attach(entity.entity, source)
            }
        }

        override fun remove(entity: T) {
            if (source.deleteLink(name, entity.entity)) {
                oppositeLink?.detach(entity.entity, source)
            }
        }

        override fun clear() {
            for (target in source.getLinks(name).toList()) {
                source.deleteLink(name, target)
                oppositeLink?.detach(target, source)
            }
        }
    }
}

/** The parent-side link of an aggregation to many children; deleting the parent deletes the children. */
open class XdParentToManyChildrenLink<R : XdEntity, T : XdEntity>(
        entityType: () -> XdEntityType<T>,
        oppositeField: KProperty1<T, *>,
        dbPropertyName: String?,
        required: Boolean
) : XdToManyLink<R, T>(entityType, dbPropertyName, oppositeField,
        if (required) AssociationEndCardinality._1_n else AssociationEndCardinality._0_n,
        AssociationEndType.ParentEnd, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR) {

    constructor(entityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?, required: Boolean) :
            this({ entityType }, oppositeField, dbPropertyName, required)
}

/** The child-side link of an aggregation to its one parent. */
open class XdOneChildToParentLink<R : XdEntity, T : XdEntity>(
        entityType: () -> XdEntityType<T>,
        oppositeField: KProperty1<T, *>,
        dbPropertyName: String?
) : XdToOneLink<R, T, T>(entityType, dbPropertyName, oppositeField,
        AssociationEndCardinality._1, AssociationEndType.ChildEnd, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE) {

    constructor(entityType: XdEntityType<T>, oppositeField: KProperty1<T, *>, dbPropertyName: String?) :
            this({ entityType }, oppositeField, dbPropertyName)
}
