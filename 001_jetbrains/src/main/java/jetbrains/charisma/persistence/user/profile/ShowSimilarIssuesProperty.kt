/*
 * Untyped get and set for showSimilarIssues; set casts to non-null Boolean, so null or another
 * type throws there.
 */
package jetbrains.charisma.persistence.user.profile

private object ShowSimilarIssuesProperty {
    fun get(thisRef: AppearanceUserProfile): Any? {
        return thisRef.showSimilarIssues
    }
    fun set(thisRef: AppearanceUserProfile, value: Any?) {
        thisRef.showSimilarIssues = value as Boolean
    }
}
