/*
 * Resource for the locale settings that adds a POST reload endpoint, which tells localizer to
 * reload and answers with an empty 200 response.
 */
package jetbrains.charisma.persistent.globalSettings.locale

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.core.Response

import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.youtrack.api.l10n.localizer

public class LocaleSettingsResource(localeSettings: LocaleSettings) : SingleValueWithSubResources<LocaleSettings>(localeSettings) {
  @POST
  @Path("reload")
  public fun reload() : Response {
    val loc = localizer
    loc.reload()
    val result = Response.ok().build()
    return result;
  }
}
