package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity

// Keeps the entities whose lower-cased "name" property contains the given prefix.
fun Iterable<Entity>.filterByPrefix(prefix: String): Iterable<Entity> =
        this.filter {
            // A missing or non-string name counts as empty, so it matches only an empty prefix.
            it.getProperty("name").let {
                (it as? String) ?: ""
            }.toLowerCase().contains(prefix)
        }
