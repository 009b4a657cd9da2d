/*
 * Untyped get and set for showReviewsInActivityStream; set casts value to non-null Boolean, so
 * null or any other type throws.
 */
package jetbrains.charisma.persistence.user.profile

private object ShowReviewsInActivityStreamProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.showReviewsInActivityStream
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.showReviewsInActivityStream = value as Boolean
    }
}
