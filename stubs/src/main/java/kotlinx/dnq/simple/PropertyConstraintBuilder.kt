// Stand-in for the Xodus-DNQ Kotlin library (kotlinx.dnq, not served by any reachable registry), written from the project's callers.
package kotlinx.dnq.simple

import com.jetbrains.teamsys.dnq.database.PropertyConstraint
import kotlinx.dnq.XdEntity
import java.net.URI
import java.net.URISyntaxException

/**
 * Collects the checks of one property, given as the last argument of a property delegate: the
 * value checks (applied when the session flushes) and the condition that makes the property
 * required.
 */
class PropertyConstraintBuilder<R : XdEntity, T> {
    val constraints: MutableList<PropertyConstraint<T>> = ArrayList()

    /** If set, the property is required for the entities the predicate holds for. */
    var requiredIf: (R.() -> Boolean)? = null
}

/** The property is required for the entities the predicate holds for. */
fun <R : XdEntity, T> PropertyConstraintBuilder<R, T>.requireIf(predicate: R.() -> Boolean) {
    requiredIf = predicate
}

/** The value, if set, must be an absolute URI. */
fun <R : XdEntity, T : String?> PropertyConstraintBuilder<R, T>.uri(message: String? = null) {
    constraints.add(object : PropertyConstraint<T>() {
        override fun isValid(value: T): Boolean {
            if (value == null || value.isEmpty()) return true
            return try {
                URI(value).isAbsolute
            } catch (e: URISyntaxException) {
                false
            }
        }

        override fun getExceptionMessage(propertyName: String, propertyValue: T): String =
                message ?: "$propertyName should be a valid URI but was $propertyValue"

        override fun getDisplayMessage(propertyName: String, propertyValue: T): String =
                message ?: "should be a valid URI"
    })
}

/** The value, if set, may contain none of the characters. */
fun <R : XdEntity, T : String?> PropertyConstraintBuilder<R, T>.containsNone(chars: String, message: String? = null) {
    constraints.add(object : PropertyConstraint<T>() {
        override fun isValid(value: T): Boolean = value == null || value.none { it in chars }

        override fun getExceptionMessage(propertyName: String, propertyValue: T): String =
                message ?: "$propertyName shouldn't contain characters ${chars.toList()} but was $propertyValue"

        override fun getDisplayMessage(propertyName: String, propertyValue: T): String =
                message ?: "shouldn't contain characters ${chars.toList().joinToString(" ")}"
    })
}
