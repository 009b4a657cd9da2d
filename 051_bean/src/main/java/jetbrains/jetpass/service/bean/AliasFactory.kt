package jetbrains.jetpass.service.bean

import kotlin.jvm.JvmStatic

object AliasFactory {
    // Returns the given value unchanged
    @JvmStatic
    fun <T> aliasFor(me: T): T = me
}
