package jetbrains.charisma.customfields.persistence.fields

/**
 * Moves what refers to the field from over to the field to when two fields of a bundle are merged.
 */
interface MergeFieldHandler {
    fun handleFieldMerge(from: XdField, to: XdField)
}
