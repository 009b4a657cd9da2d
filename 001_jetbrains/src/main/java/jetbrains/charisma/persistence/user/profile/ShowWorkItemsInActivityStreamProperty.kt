/*
 * Untyped get and set for showWorkItemsInActivityStream; set casts value to non-null Boolean, so
 * null or any other type throws.
 */
package jetbrains.charisma.persistence.user.profile

private object ShowWorkItemsInActivityStreamProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.showWorkItemsInActivityStream
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.showWorkItemsInActivityStream = value as Boolean
    }
}
