package jetbrains.jetpass.hub2hub

/**
 * How a conflict between an imported (remote) entity and a local one is resolved. The order is the
 * priority when several collectors suggest a resolution for the same pair: the earlier one wins
 * (a skipped root service or global project stays skipped, entities with the same key are merged
 * rather than asked about, and asking wins over creating a copy).
 */
enum class ResolutionType {
    /** The remote entity is dropped; the local one is kept. */
    SKIP,
    /** The remote entity is merged into the local one. */
    MERGE,
    /** The administrator has to choose. */
    ASK,
    /** The remote entity is created as a new local one. */
    CREATE;

    companion object {
        /** The type of the name, in any case ("skip", "MERGE"). */
        @JvmStatic
        fun fromString(name: String?): ResolutionType =
                values().firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
                        ?: throw IllegalArgumentException("Unknown resolution type: $name. Known are: ${values().joinToString { it.name.toLowerCase() }}")
    }
}
