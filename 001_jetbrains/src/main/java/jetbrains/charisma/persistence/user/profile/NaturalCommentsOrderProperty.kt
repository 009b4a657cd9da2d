/*
 * Untyped get and set for naturalCommentsOrder; set casts value to non-null Boolean, so null or
 * another type throws.
 */
package jetbrains.charisma.persistence.user.profile

private object NaturalCommentsOrderProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.naturalCommentsOrder
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.naturalCommentsOrder = value as Boolean
    }
}
