/*
 * Holds the shared "kick all" timestamp, volatile so that policy threads see updates.
 */
@file:JvmName("QueryCancellingPolicyProviderImplKt")

package jetbrains.charisma.maintenance

@Volatile
var stopTheWorld: Long = Long.MIN_VALUE
