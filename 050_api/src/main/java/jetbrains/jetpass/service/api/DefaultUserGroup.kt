package jetbrains.jetpass.service.api

/** The user groups the user service creates on first start. */
object DefaultUserGroup {
    /** The group every registered user joins (auto-join). */
    const val REGISTERED_USERS = "Registered Users"
}
