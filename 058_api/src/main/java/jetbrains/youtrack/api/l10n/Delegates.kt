package jetbrains.youtrack.api.l10n

/**
 * Factories of property delegates that resolve localized messages by id when the returned function is called.
 */
fun localize0(id: String) = LocalizationProperty0(id)
/**
 * Server variants use the server locale; the Locale variant takes the locale as the returned
 * function's argument.
 */
fun localizeInServer0(id: String) = LocalizationProperty0Server(id)
fun localizeInLocaleO(id: String) = LocalizationProperty0Locale(id)
fun localize1(id: String) = LocalizationProperty1(id)
fun localizeInServer1(id: String) = LocalizationProperty1Server(id)
fun localize2(id: String) = LocalizationProperty2(id)
fun localizeInServer2(id: String) = LocalizationProperty2Server(id)
fun localize3(id: String) = LocalizationProperty3(id)
fun localize4(id: String) = LocalizationProperty4(id)
