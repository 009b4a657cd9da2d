/*
 * Untyped get and set for linksPanelExpanded; set casts to non-null Boolean, so null or another
 * type throws there.
 */
package jetbrains.charisma.persistence.user.profile

private object LinksPanelExpandedProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.linksPanelExpanded
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.linksPanelExpanded = value as Boolean
    }
}
