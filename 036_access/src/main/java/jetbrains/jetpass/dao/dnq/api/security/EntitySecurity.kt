package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

/**
 * What the current principal may do with the entities of one kind.
 */
interface EntitySecurity<XD> {
    /** True if the principal may read the entity (null: entities of the kind in general). */
    fun canRead(entity: XD?): Boolean

    /** True if the principal may read all entities of the kind. */
    fun canReadAll(): Boolean

    /** True if the principal may create an entity of the kind in the project (null: globally). */
    fun canCreate(project: XdProject?): Boolean

    fun canUpdate(entity: XD): Boolean

    /** True if the principal may delete the entity (null: entities of the kind in general). */
    fun canDelete(entity: XD?): Boolean
}

/**
 * The security of entities that exist once for the whole service (e.g. settings): they are
 * created globally, not in a project.
 */
interface CreateGlobalSecurity<XD> : EntitySecurity<XD> {
    /** True if the principal may create such an entity. */
    fun canCreate(): Boolean = canCreate(null)
}
