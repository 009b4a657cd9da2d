package jetbrains.youtrack.api.workflow.annotations

/**
 * Possible values of the [ApiMpsType] annotation.
 */
enum class ApiMpsTypes(val typeName: String) {
    /**
     * typeName is kept apart from the constant name, so renaming constants leaves it unchanged.
     */
    INSTANT("instant"),
    DATE_TIME("dateTime")
}
