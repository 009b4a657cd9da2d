/*
 * A Spring bean for the predefined code search field, under tree key TEXT; TextSearchFieldValue
 * maps it to the code index field.
 */
package jetbrains.youtrack.search.keyword.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import org.springframework.stereotype.Service

@Service("predefinedFieldCode")
class PredefinedFieldCode : PredefinedField(2340, "predefined_field.code", arrayOf("TEXT"))
