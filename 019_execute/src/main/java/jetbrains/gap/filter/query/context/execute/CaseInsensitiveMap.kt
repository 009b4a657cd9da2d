package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.NameOption

/**
 * Names of one kind (what, e.g. "fields") looked up ignoring case. The name keeps the case it was
 * first put with, for suggestions; hidden names are found but never suggested.
 */
class CaseInsensitiveMap<V>(val what: String) {
    private class Entry<V>(val name: String, var value: V, var hidden: Boolean)

    private val entries = LinkedHashMap<String, Entry<V>>()

    operator fun get(key: String): V? = entries[key.toLowerCase()]?.value

    fun containsKey(key: String) = entries.containsKey(key.toLowerCase())

    fun put(key: String, value: V, hidden: Boolean = false) {
        val entry = entries[key.toLowerCase()]
        if (entry == null) {
            entries[key.toLowerCase()] = Entry(key, value, hidden)
        } else {
            entry.value = value
            entry.hidden = hidden
        }
    }

    /**
     * The visible names starting with prefix (ignoring case), in the order they were first put,
     * listed under what.
     */
    fun getNameOptions(prefix: String): Iterable<NameOption> = entries.values
            .filter { !it.hidden && it.name.startsWith(prefix, ignoreCase = true) }
            .map { NameOption(it.name, group = what) }
}
