package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.security.EntitySecurity
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

/**
 * Reads and changes the items of one kind, stored as the entities [XD] and given out as the API
 * items [I].
 */
interface JetPassMutableDAO<I : IdItem, XD : XdUUIDObject> {
    /** What the current principal may do with the entities. */
    val security: EntitySecurity<XD>

    /** The item with the id, or null. */
    operator fun get(id: String): I?

    /** The entity with the id; null if there is none or (if [checkRead]) the principal may not read it. */
    fun resolve(id: String, checkRead: Boolean): XD?

    /** The API view of the entity. */
    fun wrapEntity(xd: XD): I

    /** The entity of the item; throws [ItemNotFoundException] if there is none. */
    @Throws(DataAccessException::class)
    fun resolve(item: I): XD {
        val id = item.id ?: throw ItemNotFoundException("The item has no id")
        return resolve(id, true) ?: throw ItemNotFoundException("There is no item with id $id")
    }

    /** Throws if the principal may not create the item. */
    @Throws(DataAccessException::class)
    fun assertCreatable(item: I)

    /** Makes the entity for the item (without the item's fields, see [updateEntity]). */
    @Throws(DataAccessException::class)
    fun createEntity(item: I): XD

    /** Writes the fields the item has set to the entity. */
    @Throws(DataAccessException::class)
    fun updateEntity(xd: XD, item: I)

    /** The items the principal may read. */
    val allItems: List<I>

    /** Creates the entity from the item (if the principal may) and gives it back as stored. */
    @Throws(DataAccessException::class)
    fun create(item: I): I = legacyTransactional {
        assertCreatable(item)
        val xd = createEntity(item)
        updateEntity(xd, item)
        wrapEntity(xd)
    }

    /**
     * Writes the fields [change] has set to the entity with the id (if the principal may) and
     * gives it back as stored; throws [ItemNotFoundException] if there is none.
     */
    @Throws(DataAccessException::class)
    fun update(id: String, change: I): I = legacyTransactional {
        val xd = resolve(id, true) ?: throw ItemNotFoundException("There is no item with id $id")
        if (!security.canUpdate(xd)) {
            throw jetbrains.jetpass.dao.api.SecurityViolationException("Update of ${xd.presentation} is not permitted")
        }
        updateEntity(xd, change)
        wrapEntity(xd)
    }
}

/** The entity of the item, or null if the item (or its id) is null or no entity has its id. */
fun <I : IdItem, XD : XdUUIDObject> JetPassMutableDAO<I, XD>.resolveOrNull(item: I?): XD? =
        item?.id?.let { resolve(it, false) }

/** The same as [JetPassMutableDAO.resolveOrNull], the DAO given second. */
fun <I : IdItem, XD : XdUUIDObject> resolveOrNull(item: I?, dao: JetPassMutableDAO<I, XD>): XD? = dao.resolveOrNull(item)

/** The API view of the entity, through the DAO. */
fun <I : IdItem, XD : XdUUIDObject> wrap(xd: XD, dao: JetPassMutableDAO<I, XD>): I = dao.wrapEntity(xd)

/** Throws if the item does not exist or the principal may not change it. */
@Throws(DataAccessException::class)
fun <I : IdItem, XD : XdUUIDObject> JetPassMutableDAO<I, XD>.assertUpdatable(item: I) {
    val xd = resolve(item)
    if (!security.canUpdate(xd)) {
        throw jetbrains.jetpass.dao.api.SecurityViolationException("Update of ${xd.presentation} is not permitted")
    }
}
