/*
 * Carries one test-email request and its result. The recipient, settings and template ids come in,
 * and sendEmail sets succeeded and errorMessage before returning the object as JSON.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.youtrack.gaprest.db.XodusDatabase

@Suppress("unused")
open class EmailTestData() {
    /**
     * Starts as a wrapped EmailSettings bound to notificationsConfig, and EmailSettingsResource
     * replaces it with its own value before sending.
     */
    var settings = XodusDatabase.wrap(EmailSettings::class.java, notificationsConfig)
    var testEmail: String? = null

    var subjectTemplateId = "test_message_subject.ftl"
    var bodyTemplateId = "test_message_email.ftl"

    var succeeded = false
    var errorMessage: String? = null
}
