/*
 * Names the built-in operations as string constants; the OWN variants are spelled with a space.
 */
package jetbrains.jetpass.service.api.builtin

object BuiltinOperation {
    val CREATE: String = "CREATE"

    val READ: String = "READ"

    val UPDATE: String = "UPDATE"

    val DELETE: String = "DELETE"

    val READ_OWN: String = "READ OWN"

    val UPDATE_OWN: String = "UPDATE OWN"

    val DELETE_OWN: String = "DELETE OWN"
}
