package jetbrains.charisma.persistent

/**
 * A part that a plugin adds to a project in the REST API, listed under the project's "plugins".
 */
interface ProjectPlugin
