/*
 * Holds the inputs for a test Jabber message: a template file name, Jabber settings wrapped over
 * the notifications configuration, and an optional account.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class JabberTestData {
    var jabberTemplateId: String = "test_message_jabber.ftl"
    var settings: JabberSettings = XodusDatabase.wrap(JabberSettings::class.java, notificationsConfig)
    var testJabberAccount: String? = null
}
