/*
 * Serves the localizer's supported locales as JSON under the admin settings path, building one
 * descriptor per locale on each request.
 */
package jetbrains.charisma.persistent.globalSettings

import javax.ws.rs.Path
import javax.ws.rs.Produces
import jetbrains.charisma.persistent.globalSettings.locale.LocaleDescriptor
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.l10n.localizer

@Path("admin/settings/locales")
@Produces("application/json")
class LocalesResource : InMemorySequenceResource() {
    override fun getAll(): Sequence<Entity> {
        // Mapping happens eagerly into a list before conversion, so every call rebuilds all
        // descriptors from the current localizer.
        val supportedLocales = localizer.supportedLocales
        return supportedLocales
                .map { LocaleDescriptor(it) }
                .asSequence()
    }
}
