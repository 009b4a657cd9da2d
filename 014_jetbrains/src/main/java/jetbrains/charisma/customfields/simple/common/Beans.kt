/*
 * Gives Kotlin code access to the simple custom field type beans and to Xd wrappers of prototypes
 * and project fields. Each type property looks its bean up by name in the ServiceLocator on every
 * read and casts it, so nothing is cached here. The extension functions take the raw Entity
 * results of CustomFieldType and SuppliedField and turn them into their Xd counterparts with toXd.
 */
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
 * This is a getter, not a stored value, so the lookup and cast run on each access; a bean of
 * another class under this name fails with ClassCastException.
 */
val dateFieldType get() = ServiceLocator.getBean("dateFieldType") as DateFieldType

val dateTimeFieldType get() = ServiceLocator.getBean("dateTimeFieldType") as DateTimeFieldType

val integerFieldType get() = ServiceLocator.getBean("integerFieldType") as IntegerFieldType

val floatFieldType get() = ServiceLocator.getBean("floatFieldType") as FloatFieldType

val stringFieldType get() = ServiceLocator.getBean("stringFieldType") as StringFieldType

val textFieldType get() = ServiceLocator.getBean("textFieldType") as CustomFieldType<Entity, String>

fun CustomFieldType<*, *>.getXdPrototype(name: String): XdCustomFieldPrototype = this.getPrototype(name).toXd()

fun SuppliedField.getXdPrototype(): XdCustomFieldPrototype = prototype.toXd()
/**
 * Unlike getXdPrototype, a null prototypeNullable gives null and toXd is not called.
 */
fun SuppliedField.getXdPrototypeNullable(): XdCustomFieldPrototype? = prototypeNullable?.toXd()

/**
 * Passes the project's underlying entity, and a null result from the entity-based lookup stays
 * null.
 */
fun SuppliedField.getProjectField(project: XdProject): XdProjectCustomField? = getProjectField(project.entity)?.toXd()
