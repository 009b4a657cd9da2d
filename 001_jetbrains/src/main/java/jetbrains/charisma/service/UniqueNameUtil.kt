/*
 * Adapts a Kotlin predicate to UniqueNameUtil's function interface and passes the prefix as a
 * vararg only when it is non-null.
 */
package jetbrains.charisma.service

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes

fun generateUniqueName(base: String, isUnique: ((String) -> Boolean), prefix: String? = null): String =
    UniqueNameUtil.generateUniqueName(base, object :_FunctionTypes._return_P1_E0<Boolean, String> {
        override fun invoke(p0: String) = isUnique.invoke(p0)
    }, *if (prefix != null) arrayOf(prefix) else arrayOf())
