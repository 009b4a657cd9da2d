/*
 * Names the built-in entity kinds as string constants, so callers share one spelling of each.
 */
package jetbrains.jetpass.service.api.builtin

object BuiltinEntity {
    val PROJECT: String = "Project"

    val ROLE: String = "Role"

    val PROJECT_ROLE: String = "ProjectRole"

    val USER: String = "User"

    val USER_GROUP: String = "UserGroup"

    val SERVICE: String = "Service"

    val AUTH_PROVIDER: String = "AuthProvider"
}
