package jetbrains.charisma.persistence.user.profile

/**
 * One named kind of a user's activity as the REST API shows it under the user's "activities".
 */
interface UserActivity
