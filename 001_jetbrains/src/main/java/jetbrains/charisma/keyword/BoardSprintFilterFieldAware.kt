package jetbrains.charisma.keyword

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdUser

import org.springframework.stereotype.Service

/**
 * The fields of the agile boards' sprints ("board <name>"), stored by id in a string property.
 */
@Service("boardSprintFilterFieldAware")
class BoardSprintFilterFieldAware : FilterFieldAware {
    override val typeWildCard: String
        get() = ALL_BOARD_FIELDS_TYPE

    // The tree holds no agile board model (no boards, no sprints), so no board field exists.
    override fun find(id: String): IField? = null

    override fun matches(field: IField): Boolean = false

    /**
     * A board field is shown by its presentation, as a predefined one is.
     */
    override fun wrap(field: IField): FilterField = PredefinedFilterField(field)

    override fun getFilterField(entity: Entity, linkName: String): IField? {
        val id = PrimitiveAssociationSemantics.get(entity, linkName, String::class.java, null) as String?
        return if (id != null) find(id) else null
    }

    override fun setFilterField(entity: Entity, linkName: String, field: IField?) {
        PrimitiveAssociationSemantics.set(entity, linkName, field?.uniqueId as Comparable<*>?)
    }

    override fun getAccessibleFilterFields(user: XdUser, types: Set<String>, includeNonFilterFields: Boolean): Iterable<IField> =
            emptyList()

    companion object {
        private const val ALL_BOARD_FIELDS_TYPE = "board"
    }
}
