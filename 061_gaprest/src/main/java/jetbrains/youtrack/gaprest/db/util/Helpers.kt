/*
 * Moves request entities into the store and back. find and findSecured resolve an incoming entity
 * by its id through the transient entity store and check that the stored type fits the requested
 * one. save, saveChild and create build a new instance with the class's no-argument constructor
 * and copy fields from the receiver with updateFrom. applyLink and applyLinkToImmutable pass apply
 * a lambda that turns the incoming link value into a stored entity. The remaining helpers convert
 * between raw and typed entities, and check whether the store is read-only.
 */
package jetbrains.youtrack.gaprest.db.util

import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.pojo.sourceClazz
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore

import kotlin.reflect.KMutableProperty1
import kotlin.sequences.asIterable

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * The lambda resolves the incoming linked value to its stored counterpart with find, so a link
 * without an id or with an unknown id is rejected as a bad request.
 */
fun <Source : DatabaseEntity, Type : DatabaseEntity> Source.applyLink(that: Entity, property: KMutableProperty1<Source, Type?>) {
    apply(that, property) {
        property.get(it)?.find() as Type?
    }
}

/**
 * Acts only when the incoming entity provides the property. The currently linked entity is removed
 * and replaced by a freshly saved copy of the incoming value, so the incoming value must be
 * non-null here.
 */
fun <Source : DatabaseEntity, Type : DatabaseEntity> Source.applyLinkToImmutable(that: Entity, property: KMutableProperty1<Source, Type>) {
    if (that.provides(property)) {
        EntityOperations.remove(property.get(this)?.entity)
        apply(that, property) {
            property.get(it)!!.save() as Type
        }
    }
}

/**
 * Looks the entity up by its id as the given class, which defaults to the source class. A missing
 * id, or an id with no match, is rejected as a bad request.
 */
@Suppress("unchecked_cast")
fun <Target : DatabaseEntity> Target.find(clazz: Class<out Target> = this.sourceClazz()): Target {
    if (provides(Entity::id)) {
        @Suppress("unchecked_cast")
        return findEntityById(clazz, id)
                ?: throw LocalizedBadRequestException("Helpers.cant_find_entity_with_id", id)
    } else {
        throw LocalizedBadRequestException("Helpers.cant_find_entity")
    }
}

/**
 * An entity that is Secured and denies access gets the same error message as a missing id.
 */
fun <Target : DatabaseEntity> Target.findSecured(clazz: Class<out Target> = this.sourceClazz()): Target {
    return find(clazz).also {
        if (it is Secured && !it.canAccess()) {
            throw LocalizedBadRequestException("Helpers.cant_find_entity_with_id", it.id)
        }
    }
}

/**
 * Returns null when the entity has been removed from the database. A stored entity whose type is
 * neither the requested type nor one of its subtypes is rejected as a bad request.
 */
fun <Target : DatabaseEntity> findEntityById(clazz: Class<out Target>, entityId: String): Target? {
    return try {
        val store = transientEntityStore
        store.find(clazz, entityId)?.let {
            val actualTypeName = it.entity.type
            // the stored entity must be of the requested type or one of its subtypes
            val typeMetaData = store.modelMetaData?.getEntityMetaData(it.entityType)
            // Missing metadata for the type also ends in the invalid-type error.
            if (typeMetaData != null && (typeMetaData.type == actualTypeName || actualTypeName in typeMetaData.allSubTypes)) {
                it
            } else {
                throw LocalizedBadRequestException("Helpers.invalid_entity_type")
            }
        }
    } catch (ignore: EntityRemovedInDatabaseException) {
        null
    }
}

/**
 * Calls the declared no-argument constructor to make the instance and gives it a new backing
 * entity from constructor(). It then copies fields from the receiver. A class without such a
 * constructor gets an IllegalArgumentException.
 */
@Suppress("unchecked_cast")
fun <Target : DatabaseEntity> Target.save(): Target =
        sourceClazz().declaredConstructors.filter { it.parameterTypes.isEmpty() }.map { cons ->
            (cons.newInstance() as Target).apply {
                _setEntity(constructor())
                updateFrom(this@save)
            }
        }.firstOrNull() ?: throw createRequireConstructorException()

/**
 * Same as save, but sets the parent link on the new instance before copying the other fields.
 */
@Suppress("unchecked_cast")
fun <Source : DatabaseEntity, Target : DatabaseEntity> Target.saveChild(parent: Source?, property: KMutableProperty1<Target, Source?>): Target =
        sourceClazz().declaredConstructors.filter { it.parameterTypes.isEmpty() }.map { cons ->
            (cons.newInstance() as Target).apply {
                _setEntity(constructor())
                property.set(this, parent)
                updateFrom(this@saveChild)
            }
        }.firstOrNull() ?: throw createRequireConstructorException()

/**
 * Like save, but without a backing entity: the result is only an in-memory copy filled by
 * updateFrom.
 */
@Suppress("unchecked_cast")
fun <Target : Entity> Target.create(): Target =
        sourceClazz().declaredConstructors.filter { it.parameterTypes.isEmpty() }.map {
            (it.newInstance() as Target).apply {
                updateFrom(this@create)
            }
        }.firstOrNull() ?: throw createRequireConstructorException()

private inline fun <reified Type : DatabaseEntity> XdEntity.kt(): Type = XodusDatabase.wrap(Type::class.java, entity) as Type
private fun createRequireConstructorException(): IllegalArgumentException =
        IllegalArgumentException(localizer.localizedMsg("Helpers.class_must_have_a_constructor_with_0_parameters"))

/**
 * Throws ReadonlyTransactionException when the persistent store's environment is configured
 * read-only, and otherwise returns normally.
 */
@Throws(ReadonlyTransactionException::class)
fun assertReadOnly() {
    val environment = persistentEntityStore.environment
    if (environment.environmentConfig.envIsReadonly) {
        throw ReadonlyTransactionException()
    }
}

/**
 * Wraps raw Exodus entities as typed XdEntity objects. fromXdEntity does the reverse. Any other
 * value passes through both unchanged.
 */
fun Any.toXdEntity(): Any = when (this) {
    is jetbrains.exodus.entitystore.Entity -> this.toXd()
    else -> this
}

fun Any.fromXdEntity(): Any = when (this) {
    is XdEntity -> this.entity
    else -> this
}

fun <T : XdEntity> XdQuery<out T>.asIterable(): Iterable<T> = this.asSequence().asIterable()
