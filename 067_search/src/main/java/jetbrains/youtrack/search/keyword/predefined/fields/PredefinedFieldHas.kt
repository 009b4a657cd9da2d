package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

/**
 * Keyword-only field over CATEGORY, with no filter or match overrides.
 */
@Service("predefinedFieldHas")
internal class PredefinedFieldHas : PredefinedField(
        sortOrder = 2250,
        description = "predefined_field.has",
        keywords = arrayOf("CATEGORY"))
