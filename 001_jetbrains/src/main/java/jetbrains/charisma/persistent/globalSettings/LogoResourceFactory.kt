/*
 * Builds the logo sub-resource of AppearanceSettings, which is a LogoUploader that can also read
 * the logo through the given property. Whether the settings entity has a "logo" link decides which
 * object is built. Without a link, the resource only supports get. With a link, it also supports
 * removal, guarded by ADMIN_UPDATE_APP. The choice is made when the sub-resource is created, not
 * on each request.
 */
package jetbrains.charisma.persistent.globalSettings

import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations

import kotlin.reflect.KProperty1

object LogoResourceFactory : ReadOnlyResourceFactory<AppearanceSettings, Logo> {

    override fun getSubResourceForEntity(parent: AppearanceSettings, property: KProperty1<AppearanceSettings, Logo>, filter: ((AppearanceSettings, Any?) -> Boolean)?): Any? {
        val self = parent
        val em = property
        // No stored logo means there is nothing to remove, so the remover interface is left out.
        return if (self.entity.getLink("logo") == null) object : LogoUploader(), EntityGetter<Logo?> {
            override fun doGet(): Logo? {
                return em.get(self)
            }
        }
        else object : LogoUploader(), EntityGetter<Logo?>, EntityRemover<Logo?> {
            override fun assertDeleteAccess() {
                assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
            }

            override fun doGet(): Logo? {
                return em.get(self)
            }

            /**
             * Only null is accepted. It deletes the entity linked as "logo" and returns null. Any
             * other value throws UnsupportedOperationException, so new logos arrive only through
             * the upload endpoint.
             */
            override fun doSet(value: Logo?): Logo? {
                if (value == null) {
                    EntityOperations.remove(AssociationSemantics.getToOne(self.entity, "logo"))
                    return null
                } else {
                    throw UnsupportedOperationException()
                }
            }

        }

    }
}
