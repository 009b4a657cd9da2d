package jetbrains.charisma.persistence.user.profile

/**
 * One named part of a user's profile (general, notifications, appearance) as the REST API shows
 * it; each is built by a UserProfilePlugin.
 */
interface UserProfile
