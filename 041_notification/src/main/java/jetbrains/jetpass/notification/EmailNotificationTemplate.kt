/*
 * Pairs the names of a subject template and a body template.
 */
package jetbrains.jetpass.notification

class EmailNotificationTemplate(
        val subjectTemplateName: String,
        val bodyTemplateName: String
)
