/*
 * Extension supplying ProjectCustomFieldPlugin values for a ProjectCustomField resource.
 */
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.plugin.ResourceExtension

interface ProjectCustomFieldPluginExtension : ResourceExtension<ProjectCustomField, ProjectCustomFieldPlugin>
