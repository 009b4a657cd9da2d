package jetbrains.youtrack.gaprest.db.helpers

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics
import jetbrains.exodus.entitystore.Entity as StoredEntity
import jetbrains.exodus.query.QueryEngine
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.pojo.POJO
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntitiesBidirectional
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.resource.LinkSequenceResourceFactory
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * The stored entity wrapped as clazz, or null when there is none or it is not an entity of the type
 * clazz serves.
 */
fun <T : DatabaseEntity> kt(entity: StoredEntity?, clazz: Class<out T>): T? {
    if (entity == null) return null
    val result = XodusDatabase.wrap(clazz, entity)
    return if (result.entityType in XodusDatabase.thisAndSuperTypes(entity.type)) result else null
}

/**
 * The query engine of the store of the entity.
 */
fun getQueryEngine(entity: DatabaseEntity): QueryEngine = entity.entity.store.queryEngine

/**
 * The class of the entities a property is declared in.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> ownerOf(property: KProperty1<T, *>): KClass<T> =
        property.parameters.first().type.classifier as KClass<T>

/**
 * A to-one link of the stored entity, named as the delegate; an entity read from a request gives
 * the value sent. Subclasses say how the link is set.
 */
abstract class ToOneWrapper<R : Entity, T : DatabaseEntity>(val clazz: Class<out T>, meta: LinkMetaData<R, T?>) : LinkDelegate<R, T?>(meta) {
    /**
     * The linked stored entity.
     */
    fun getRawValue(property: KProperty<*>, thisRef: R): StoredEntity? =
            AssociationSemantics.getToOne(storedEntityOf(thisRef, property), name(property))

    override fun getValue(thisRef: R, property: KProperty<*>): T? {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) return null
            return getPojo(thisRef, property)
        }
        return getRawValue(property, thisRef)?.let { XodusDatabase.wrap(clazz, it) }
    }
}

/**
 * A directed to-one link.
 */
open class DirectedWrapper<R : Entity, T : DatabaseEntity>(clazz: Class<out T>, meta: LinkMetaData<R, T?> = LinkMetaData(resourceFactory = ChildLinkResourceFactory<R, T>()))
    : ToOneWrapper<R, T>(clazz, meta) {
    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        DirectedAssociationSemantics.setToOne(storedEntityOf(thisRef, property), name(property), value?.entity)
    }
}

/**
 * The "many" side of an undirected one-to-many link: the link to the one, whose link back to its
 * many is oppositeName.
 */
open class BidirFromManyWrapper<R : Entity, T : DatabaseEntity>(clazz: Class<out T>, val oppositeName: String, meta: LinkMetaData<R, T?> = LinkMetaData(resourceFactory = ChildLinkResourceFactory<R, T>()))
    : ToOneWrapper<R, T>(clazz, meta) {
    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        UndirectedAssociationSemantics.setManyToOne(value?.entity, oppositeName, name(property), storedEntityOf(thisRef, property))
    }
}

/**
 * The single child of an aggregation: the link to the child, whose link back to its parent is the
 * property parentProperty of the child class.
 */
open class ChildWrapper<R : Entity, T : DatabaseEntity>(clazz: Class<out T>, val parentProperty: KProperty1<T, *>, meta: LinkMetaData<R, T?> = LinkMetaData())
    : ToOneWrapper<R, T>(clazz, meta) {
    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        AggregationAssociationSemantics.setOneToOne(storedEntityOf(thisRef, property), name(property), parentProperty.name, value?.entity)
    }
}

/**
 * The parent of an aggregation, seen from the child: childrenName is the link of the parent to its
 * children (one child when single).
 */
open class ParentWrapper<R : Entity, T : DatabaseEntity>(clazz: Class<out T>, val childrenName: String, val single: Boolean, meta: LinkMetaData<R, T?> = LinkMetaData())
    : ToOneWrapper<R, T>(clazz, meta) {
    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        val child = storedEntityOf(thisRef, property)
        if (single) {
            AggregationAssociationSemantics.setOneToOne(child, name(property), childrenName, value?.entity)
        } else {
            AggregationAssociationSemantics.setManyToOne(value?.entity, childrenName, name(property), child)
        }
    }
}

/**
 * A to-many link served as a live collection made by factory from the entity, the link name and the
 * target class; setting the property replaces the linked entities. An entity read from a request
 * gives the value sent.
 */
open class CollectionWrapper<R : DatabaseEntity, T : DatabaseEntity>(val clazz: KClass<out T>,
                                                                   val factory: (R, String, KClass<out T>) -> DatabaseEntities<T>,
                                                                   meta: LinkMetaData<R, Collection<T>> = LinkMetaData(resourceFactory = LinkSequenceResourceFactory<R, T>()))
    : LinkDelegate<R, Collection<T>>(meta) {
    override fun getValue(thisRef: R, property: KProperty<*>): Collection<T> {
        if (thisRef is POJO) {
            if (thisRef.map[property.name] == null) return emptyList()
            return getPojo(thisRef, property)
        }
        return factory(thisRef, name(property), clazz)
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: Collection<T>) {
        val current = factory(thisRef, name(property), clazz)
        val values = value.toList()
        current.clear()
        current.addAll(values)
    }
}

// Builders of link properties of database entities.

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.directed(clazz: KClass<out Target>): Delegate<Self, Target?> =
        doCreateNullableDelegate { DirectedWrapper<Self, Target>(clazz.java) }

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.directed_many(clazz: KClass<out Target>): Delegate<Self, Collection<Target>> =
        directed_collection(clazz) { source, name, type -> LinkDatabaseEntities<Self, Target>(source, name, type) }

inline fun <Self : DatabaseEntity, reified Target : DatabaseEntity> Self.directed_many(): Delegate<Self, Collection<Target>> =
        directed_many(Target::class)

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.directed_collection(clazz: KClass<out Target>,
                                                                              factory: (Self, String, KClass<out Target>) -> DatabaseEntities<Target>): Delegate<Self, Collection<Target>> =
        doCreateDelegate { CollectionWrapper(clazz, factory) }

/**
 * The "many" side of an undirected one-to-many link to the one, given by the collection property of
 * the one that links back.
 */
fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.bidir_from_many(opposite: KProperty1<Target, *>): Delegate<Self, Target?> =
        doCreateNullableDelegate { BidirFromManyWrapper<Self, Target>(ownerOf(opposite).java, opposite.name) }

/**
 * The "one" side of an undirected one-to-many link, given by the to-one property of the many that
 * links back.
 */
fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.bidir_many(clazz: KClass<out Target>, opposite: KProperty1<Target, *>): Delegate<Self, Collection<Target>> =
        bidir_collection(clazz, opposite.name) { source, name, oppositeName, type -> LinkDatabaseEntitiesBidirectional<Self, Target>(source, name, oppositeName, type) }

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.bidir_many(opposite: KProperty1<Target, *>): Delegate<Self, Collection<Target>> =
        bidir_many(ownerOf(opposite), opposite)

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.bidir_collection(clazz: KClass<out Target>, oppositeName: String,
                                                                           factory: (Self, String, String, KClass<out Target>) -> DatabaseEntities<Target>): Delegate<Self, Collection<Target>> =
        directed_collection(clazz) { source, name, type -> factory(source, name, oppositeName, type) }

/**
 * The children of an aggregation, given by the property of the child that links to its parent.
 */
fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.child_many(clazz: KClass<out Target>, parent: KProperty1<Target, *>): Delegate<Self, Collection<Target>> =
        child_collection(clazz, parent.name) { source, name, oppositeName, type -> ChildDatabaseEntities<Self, Target>(source, name, oppositeName, type) }

fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.child_collection(clazz: KClass<out Target>, oppositeName: String,
                                                                           factory: (Self, String, String, KClass<out Target>) -> DatabaseEntities<Target>): Delegate<Self, Collection<Target>> =
        bidir_collection(clazz, oppositeName, factory)

/**
 * The single child of an aggregation, given by the property of the child that links to its parent.
 */
fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.child(parent: KProperty1<Target, *>): Delegate<Self, Target?> =
        doCreateNullableDelegate { ChildWrapper<Self, Target>(ownerOf(parent).java, parent) }

/**
 * The parent of an aggregation with many children, given by the children property of the parent.
 */
fun <Self : DatabaseEntity, Target : DatabaseEntity> Self.parent_many(children: KProperty1<Target, *>): Delegate<Self, Target?> =
        doCreateNullableDelegate { ParentWrapper<Self, Target>(ownerOf(children).java, children.name, false) }

/**
 * The delegate of the parent of an aggregation with a single child, given by the child property of
 * the parent class clazz.
 */
fun <Self : DatabaseEntity, Target : DatabaseEntity> parent_wrapper(clazz: Class<out Target>, child: KProperty1<Target, *>): Delegate<Self, Target?> =
        ParentWrapper(clazz, child.name, true)
