/*
 * Untyped get and set for useNewFsi; set casts to non-null Boolean, so null or another type
 * throws.
 */
package jetbrains.charisma.persistence.user.profile

private object UseNewFsiProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.useNewFsi
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.useNewFsi = value as Boolean
    }
}
