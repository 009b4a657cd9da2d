/*
 * Concrete BaseFieldNode for predefined fields; adds nothing beyond passing the field and alias
 * up.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.youtrack.api.parser.FieldAlias

class PredefinedFieldNode(field: BaseField, fieldAlias: FieldAlias) : BaseFieldNode(field, fieldAlias)
