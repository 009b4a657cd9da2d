package jetbrains.jetpass.notification

/**
 * Data to customise the mail content related to a user.
 */
class FMUser(val login: String, val name: String, val email: String)
