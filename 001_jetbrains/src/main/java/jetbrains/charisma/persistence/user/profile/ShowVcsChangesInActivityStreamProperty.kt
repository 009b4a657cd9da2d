/*
 * Untyped get and set for showVcsChangesInActivityStream; set casts value to non-null Boolean, so
 * null or any other type throws.
 */
package jetbrains.charisma.persistence.user.profile

private object ShowVcsChangesInActivityStreamProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.showVcsChangesInActivityStream
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.showVcsChangesInActivityStream = value as Boolean
    }
}
