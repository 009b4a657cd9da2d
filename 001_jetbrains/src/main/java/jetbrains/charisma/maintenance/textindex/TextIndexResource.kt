/*
 * Exposes the single text index settings entity at admin/textIndexSettings, fetching it through
 * the bean lookup each time value is read.
 */
package jetbrains.charisma.maintenance.textindex

import javax.ws.rs.Path
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource

@Path("admin/textIndexSettings")
class TextIndexResource : YouTrackSingletonResource<TextIndexSettings>(TextIndexSettings::class) {
  override val value: TransientEntity get() = textIndexSettings
}
