/*
 * Untyped get and set for showCommentsInActivityStream; set casts value to non-null Boolean, so
 * null or any other type throws.
 */
package jetbrains.charisma.persistence.user.profile

private object ShowCommentsInActivityStreamProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.showCommentsInActivityStream
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.showCommentsInActivityStream = value as Boolean
    }
}
