package jetbrains.gap.filter.query.context

/**
 * One suggestion for a name or value: the text to insert, with an optional description and the
 * group it is listed under.
 */
data class NameOption(val option: String, val description: String? = null, val group: String? = null)
