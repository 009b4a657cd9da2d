package jetbrains.jetpass.pojo.api.authority.profile

/**
 * E-mail address rules.
 */
object EmailUtils {
    /**
     * A whole address: a local part (group 1), "@", and a domain with at least one dot (group 2),
     * without whitespace.
     */
    @JvmField
    val EMAIL_PATTERN = Regex("([^@\\s]+)@([^@\\s]+\\.[^@\\s.]+)")
}
