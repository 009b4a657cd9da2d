/*
 * Internal property reference to Issue.fields, usable wherever a KProperty is expected.
 */
package jetbrains.charisma.persistent

internal val IssueFieldsProperty = Issue::fields
