/*
 * Field exception naming a field and an optional class; the error key defaults to empty, and the
 * message is localized from localizationId and params on construction.
 */
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.l10n.localizer

open class LocalizedFieldException(field: String,
                                   clazz: Class<*>? = null,
                                   error: String = "",
                                   val localizationId: String, vararg val params: Any)
  : FieldException(field, clazz, error, localizer.localizedMsg(localizationId, *params))
