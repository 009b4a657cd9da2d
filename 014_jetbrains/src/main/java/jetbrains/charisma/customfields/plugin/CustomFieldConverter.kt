/*
 * Base for converters that turn a custom field prototype of one type into another. The name, the
 * source and target types and the localized-name supplier are assigned after construction. convert
 * checks the prototype's type first and only then calls the subclass's unsafeConvert.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.CustomFieldConverterDescriptor
import jetbrains.charisma.plugins.CustomFieldType

abstract class CustomFieldConverter : CustomFieldConverterDescriptor {
  open lateinit override var name: String

  open lateinit override var from: CustomFieldType<*, *>

  open lateinit override var to: CustomFieldType<*, *>

  lateinit var localizedNameGetter: () -> String

  /**
   * Calls the supplier on each read, so localizedNameGetter must be set before this is read.
   */
  override val localizedName get() = localizedNameGetter()

  fun convert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype {
    assertCanConvert(prototype)
    return unsafeConvert(prototype)
  }

  protected abstract fun unsafeConvert(prototype: XdCustomFieldPrototype): XdCustomFieldPrototype

  protected open fun assertCanConvert(prototype: XdCustomFieldPrototype) {
    // A mismatch throws, naming the prototype's type and this converter.
    if (prototype.type != this.from) throw IllegalArgumentException(Localization.cantConvert(prototype.type.name, name))
  }

  /**
   * Returns values unchanged unless a subclass overrides it.
   */
  open fun getNewValues(values: Iterable<Any>): Iterable<Any> = values
}
