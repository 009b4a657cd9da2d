/*
 * Unchecked exception for a bad field; its default message names the field and, when given, its
 * class.
 */
package jetbrains.gap.resource.pojo

open class FieldException(val field: String, val clazz: Class<*>? = null, val error: String = "", val description: String = "Error in field $field${if (clazz == null) "" else " of class ${clazz.name}"}") : RuntimeException(description)
