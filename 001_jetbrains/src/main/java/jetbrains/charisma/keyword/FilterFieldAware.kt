/*
 * Contract for one kind of filter field: find it by id, claim and wrap fields, read or write it
 * through an entity link, and list the fields a user can access. findEntityById resolves a string
 * id in the current transient session.
 */
package jetbrains.charisma.keyword

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.session

interface FilterFieldAware {
    val typeWildCard: String

    fun find(id: String): IField?

    fun matches(field: IField): Boolean

    fun wrap(field: IField): FilterField

    fun getFilterField(entity: Entity, linkName: String): IField?

    fun setFilterField(entity: Entity, linkName: String, field: IField?)

    fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField>
}

/**
 * Any exception from converting or fetching the id becomes null. Callers such as
 * CustomFilterFieldAware.find therefore only check for null.
 */
fun findEntityById(id: String): Entity? = try {
    with (transientEntityStore.session) {
        getEntity(toEntityId(id))
    }
} catch (e: Exception) {
    null
}
