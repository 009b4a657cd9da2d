package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.date.DateFieldType
import jetbrains.charisma.customfields.simple.date.DateTimeFieldType
import jetbrains.charisma.customfields.simple.floatType.FloatFieldType
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType
import jetbrains.charisma.customfields.simple.string.StringFieldType
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

/**
 * Beans are looked up by name; if the bean under that name has another type, the cast throws
 * ClassCastException.
 */
fun getDateFieldType() = ServiceLocator.getBean("dateFieldType") as DateFieldType

fun getDateTimeFieldType() = ServiceLocator.getBean("dateTimeFieldType") as DateTimeFieldType

fun getIntegerFieldType() = ServiceLocator.getBean("integerFieldType") as IntegerFieldType

fun getFloatFieldType() = ServiceLocator.getBean("floatFieldType") as FloatFieldType

fun getStringFieldType() = ServiceLocator.getBean("stringFieldType") as StringFieldType

/**
 * The generic arguments are not checked at runtime, so only the raw CustomFieldType type is
 * verified here.
 */
fun getTextFieldType() = ServiceLocator.getBean("textFieldType") as CustomFieldType<Entity, String>

fun CustomFieldType<*, *>.getXdPrototype(name: String): XdCustomFieldPrototype = this.getPrototype(name).toXd()

fun SuppliedField.getXdPrototype(): XdCustomFieldPrototype = prototype.toXd()
/**
 * Returns null when the field has no prototype instead of failing like getXdPrototype.
 */
fun SuppliedField.getXdPrototypeNullable(): XdCustomFieldPrototype? = prototypeNullable?.toXd()

/**
 * Null when the lookup finds no field of this kind in the project.
 */
fun SuppliedField.getProjectField(project: XdProject): XdProjectCustomField? = getProjectField(project.entity)?.toXd()
