/*
 * JSON field names for user details; EMAIL and JABBER each name both a wrapper object and its
 * inner field.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

object UserDetailsFields {
    val ID = "id"
    val AUTH_MODULE_ID = "authModuleId"
    val EMAIL = "email"
    val VERIFIED = "verified"
    val USER_ID = "userId"
    val FULL_NAME = "fullName"
    var JABBER = "jabber"
    var LOGIN = "login"
    var VCS_NAME = "vcsName"
}
