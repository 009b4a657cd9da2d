/*
 * Internal property reference to Issue.visibility, used by code inside this module.
 */
package jetbrains.charisma.persistent

internal val IssueUpdateFromVisibility = Issue::visibility
