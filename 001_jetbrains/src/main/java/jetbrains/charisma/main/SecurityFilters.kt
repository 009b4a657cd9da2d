package jetbrains.charisma.main

import jetbrains.gap.resource.Entity

/**
 * Admits every entity, whatever the second argument is.
 */
val noopSecurityFilter: (Entity, Any?) -> Boolean = { _, _ -> true }
