/*
 * Untyped get and set for distractionFreeMode; set casts value to non-null Boolean, so a null or
 * non-Boolean value throws.
 */
package jetbrains.charisma.persistence.user.profile

private object DistractionFreeModeProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.distractionFreeMode
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.distractionFreeMode = value as Boolean
    }
}
