package jetbrains.jetpass.core.lang

import kotlin.reflect.KCallable

/**
 * The name of a property for its accessor: the accessor name without its "get", "is" or "set"
 * prefix and with a lower case first letter ("getUrlPattern" gives "urlPattern"). Other names are
 * returned as they are.
 */
fun KCallable<*>.getStrippedName(): String {
    for (prefix in arrayOf("get", "set", "is")) {
        if (name.length > prefix.length && name.startsWith(prefix) && name[prefix.length].isUpperCase()) {
            return name.substring(prefix.length).decapitalize()
        }
    }
    return name
}
