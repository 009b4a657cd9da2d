package jetbrains.charisma.persistent

import jetbrains.charisma.plugin.ResourceExtension

/**
 * A bean that adds a named part to projects in the REST API.
 */
interface ProjectPluginExtension : ResourceExtension<Project, ProjectPlugin>
