/*
 * Represents the application logo as a resource whose id is fixed to its class's simple name and
 * whose url comes from appearance settings.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.charisma.main.doInRootServletUrl
import jetbrains.charisma.persistent.appearanceSettings
import jetbrains.gap.resource.Entity

open class Logo: Entity() {

    override val id: String
        get() = Logo::class.java.simpleName

    open val url: String
        get() = doInRootServletUrl { appearanceSettings.logoUrl }
}
