/*
 * An empty subclass of the persistence-layer User, marked deprecated.
 */
package jetbrains.charisma.persistent.security

@Deprecated("use it's parent, this one will be removed soon")
open class User : jetbrains.charisma.persistence.user.User()
