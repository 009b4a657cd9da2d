/*
 * Reads and writes a filter field on an entity through three FilterFieldAware helpers (predefined,
 * custom, board sprint), each paired with a property or link name that may be null. getField asks
 * the configured helpers in a fixed order and returns the first non-null field. setField writes to
 * every configured name, storing the value where that helper matches it and null elsewhere.
 * matches reports whether any configured helper accepts the field.
 */
package jetbrains.charisma.keyword

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

/**
 * An IField is stored in up to 3 different properties of the same entity, one per kind of field
 * (predefined, custom, board). Properties whose kind doesn't match the field hold null.
 */
open class FilterFieldAdapter(private val predefinedFieldIdPropertyName: String?,
                              private val customFieldPrototypeLinkName: String?,
                              private val boardFieldIdPropertyName: String?) {
    /**
     * Order matters: a non-null predefined result hides any custom or board value, and null comes
     * back when no name is set or no helper finds a field.
     */
    fun getField(entity: Entity): IField? {
        var field: IField? = null
        if (predefinedFieldIdPropertyName != null) {
            field = predefinedFilterFieldAware.getFilterField(entity, predefinedFieldIdPropertyName)
        }
        if (field == null && customFieldPrototypeLinkName != null) {
            field = customFilterFieldAware.getFilterField(entity, customFieldPrototypeLinkName)
        }
        if (field == null && boardFieldIdPropertyName != null) {
            field = boardSprintFilterFieldAware.getFilterField(entity, boardFieldIdPropertyName)
        }
        return field
    }

    fun setField(entity: Entity, value: IField?) {
        setField(predefinedFilterFieldAware, entity, predefinedFieldIdPropertyName, value)
        setField(customFilterFieldAware, entity, customFieldPrototypeLinkName, value)
        setField(boardSprintFilterFieldAware, entity, boardFieldIdPropertyName, value)
    }

    fun matches(value: IField): Boolean {
        return (predefinedFieldIdPropertyName != null && predefinedFilterFieldAware.matches(value)) ||
                (customFieldPrototypeLinkName != null && customFilterFieldAware.matches(value)) ||
                (boardFieldIdPropertyName != null && boardSprintFilterFieldAware.matches(value))
    }

    /**
     * A null linkName means this kind has no storage, so nothing is written; a null field or one
     * the receiver rejects clears the property.
     */
    private fun setField(receiver: FilterFieldAware, entity: Entity, linkName: String?, field: IField?) {
        if (linkName == null) {
            return
        }
        if (field == null) {
            receiver.setFilterField(entity, linkName, null)
        } else {
            if (receiver.matches(field)) {
                receiver.setFilterField(entity, linkName, field)
            } else {
                receiver.setFilterField(entity, linkName, null)
            }
        }
    }
}
