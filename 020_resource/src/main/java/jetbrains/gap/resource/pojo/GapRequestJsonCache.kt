package jetbrains.gap.resource.pojo

/**
 * JSON already written for beans during one response, by key (the entity id and the filters it was
 * written with).
 */
class GapRequestJsonCache {
    private val cache = HashMap<Any, String>()

    fun get(key: Any): String? = cache[key]

    fun put(key: Any, json: String) {
        cache[key] = json
    }
}
