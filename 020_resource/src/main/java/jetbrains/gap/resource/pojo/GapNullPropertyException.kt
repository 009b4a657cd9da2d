package jetbrains.gap.resource.pojo

/**
 * A required property of an entity that the request did not give (or gave as null).
 */
class GapNullPropertyException(clazz: Class<*>, field: String)
    : FieldException(field, clazz, description = "Property ${clazz.simpleName}.$field is required")
