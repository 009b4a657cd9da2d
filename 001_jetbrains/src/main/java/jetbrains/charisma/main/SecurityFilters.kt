/*
 * Supplies a two-argument security filter that accepts every value.
 */
package jetbrains.charisma.main

import jetbrains.gap.resource.Entity

fun <T> noopSecurityFilter(): (T, Any?) -> Boolean = { _, _ -> true }
