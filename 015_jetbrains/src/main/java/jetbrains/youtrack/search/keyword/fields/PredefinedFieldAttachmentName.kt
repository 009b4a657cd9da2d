/*
 * A Spring bean for the predefined attachment-name search field, under tree key TEXT;
 * TextSearchFieldValue maps it to the attachments index field.
 */
package jetbrains.youtrack.search.keyword.fields

import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import org.springframework.stereotype.Service

@Service("predefinedFieldAttachmentName")
class PredefinedFieldAttachmentName : PredefinedField(2801, "predefined_field.attachment_name", arrayOf("TEXT"))
