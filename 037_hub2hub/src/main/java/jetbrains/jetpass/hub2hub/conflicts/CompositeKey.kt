package jetbrains.jetpass.hub2hub.conflicts

/**
 * The key of an entity that is unique only within its parent (a permission, resource or default
 * role of a service): the parent's key and its own. Written as "parentKey:childKey".
 */
data class CompositeKey(val parentKey: String, val childKey: String) {
    override fun toString(): String = "$parentKey:$childKey"
}
