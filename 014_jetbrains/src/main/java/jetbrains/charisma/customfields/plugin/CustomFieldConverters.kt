/*
 * Spring component holding every injected CustomFieldConverter bean and offering lookups by name,
 * by source and target type, or by source type alone.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.persistence.customfields.CustomFieldConvertersProvider
import jetbrains.charisma.plugins.CustomFieldType

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("customFieldConverters")
class CustomFieldConverters : CustomFieldConvertersProvider {
  @Autowired
  lateinit var converters: List<CustomFieldConverter>

  fun findByName(name: String): CustomFieldConverter? {
    // When names repeat, the first in list order wins; returns null if none match.
    return converters.firstOrNull { it.name == name }
  }

  fun findConverter(fromType: CustomFieldType<*, *>, toType: CustomFieldType<*, *>): CustomFieldConverter? {
    return converters.firstOrNull { it.to == toType && it.from == fromType }
  }

  override fun findConverters(fromType: CustomFieldType<*, *>): Collection<CustomFieldConverter> {
    // Leaves out converters whose target type is hidden.
    return converters.filter { it.from == fromType && !it.to.isHidden }
  }

}
