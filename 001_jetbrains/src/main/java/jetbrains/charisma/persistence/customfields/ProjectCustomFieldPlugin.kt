/*
 * Marker type for plugin values attached to a project custom field.
 */
package jetbrains.charisma.persistence.customfields

interface ProjectCustomFieldPlugin
