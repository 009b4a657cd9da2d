/*
 * Renders posted text as markup and sends it back in the same object. The optional issue is looked
 * up with findSecured and used as the rendering context. Markdown use follows the request's flag,
 * and JavaScript is disabled.
 */
package jetbrains.charisma.persistent.issue

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueComment
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.gaprest.db.util.findSecured

@Path("wikify")
@Produces(MediaType.APPLICATION_JSON)
public class WikifyResource : Resource<IssueComment> {

  @POST
  public fun wikify(entity: Entity): Entity {
    val source = adapt(entity as POJO, WikificationSource::class.java) as WikificationSource
    val render = markupRenderFactory.createBuilder()
    // With no issue given, the renderer gets a null context issue.
    val issue = source.issue?.findSecured() as Issue?
    source.text = render.contextIssue(issue?.entity).markdown(source.usesMarkdown).noJs()
      .useSettingFromCurrentUserProfile().render(source.text)
    return source as Entity
  }
}
