/*
 * A Spring bean for the predefined comment-text search field, under tree key TEXT;
 * TextSearchFieldValue maps it to the comments index field.
 */
package jetbrains.youtrack.search.keyword.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import org.springframework.stereotype.Service

@Service("predefinedFieldCommentText")
class PredefinedFieldCommentText : PredefinedField(2321, "predefined_field.comment_text", arrayOf("TEXT"))
