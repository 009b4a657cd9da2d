package jetbrains.charisma.customfields.persistence.fields

/**
 * Cleans up what refers to a field that was taken out of its bundle.
 */
interface RemoveFieldHandler {
    fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>)
}
