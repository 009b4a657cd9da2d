/*
 * Jackson JsonGenerator extensions that write user-detail fields under the UserDetailsFields
 * names. Scalar writers emit the field even for a null value, as JSON null. Contact writers skip a
 * null contact entirely and otherwise wrap the value in a nested object.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.core.JsonGenerator

import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact

fun JsonGenerator.writeAuthModule(authModuleId: String?) = writeStringField(UserDetailsFields.AUTH_MODULE_ID, authModuleId)

fun JsonGenerator.writeFullName(fullName: String?) = writeStringField(UserDetailsFields.FULL_NAME, fullName)

fun JsonGenerator.writeEmail(emailContact: EmailContact?) {
    if (emailContact == null) return
    // Yields e.g. "email":{"email":"a@b","verified":true}, and verified is left out when
    // isVerified is null.
    writeObjectFieldStart(UserDetailsFields.EMAIL)
    writeStringField(UserDetailsFields.EMAIL, emailContact.email)
    if (emailContact.isVerified != null) {
        writeBooleanField(UserDetailsFields.VERIFIED, emailContact.isVerified!!)
    }
    writeEndObject()
}

fun JsonGenerator.writeId(id: String?) = writeStringField(UserDetailsFields.ID, id)

fun JsonGenerator.writeLogin(login: String?) = writeStringField(UserDetailsFields.LOGIN, login)

fun JsonGenerator.writeUserId(userId: String?) = writeStringField(UserDetailsFields.USER_ID, userId)

fun JsonGenerator.writeJabber(jabberContact: JabberContact?) {
    if (jabberContact == null) return
    writeObjectFieldStart(UserDetailsFields.JABBER)
    writeStringField(UserDetailsFields.JABBER, jabberContact.jabber)
    writeEndObject()
}

fun JsonGenerator.writeVCSName(vcsName: String?) = writeStringField(UserDetailsFields.VCS_NAME, vcsName)

/**
 * The object is already open when init runs, so init should write field-value pairs only.
 */
fun JsonGenerator.obj(init: () -> Unit) {
    writeStartObject()
    init()
    writeEndObject()
}
