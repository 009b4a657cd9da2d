package jetbrains.youtrack.api.l10n

/**
 * Marks an object that groups a module's localized messages, declared as properties delegated to
 * the localize* factories.
 */
interface LocalizationMessagesContainer
