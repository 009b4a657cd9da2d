/*
 * Builds localized constraint-error messages that list the IDs of the issues tied to a set of
 * entities. Each public entry point supplies a function that maps one entity (an issue, a comment
 * or an attachment) to its issue. The shared builder walks the entities through that function,
 * joins the issue IDs with a localized separator, and picks a singular or plural message template.
 * The "localizer" bean is looked up from ServiceLocator on each use rather than held.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ConstraintsErrorMessageUtil {
  protected ConstraintsErrorMessageUtil(){

  }

  public static String createReportAboutIssues(String linkDescription, Iterable<Entity> issues, boolean hasMore) {
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue = new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      public Entity invoke(Entity it) {
        return (Entity) DnqUtils.cast(it, "Issue");
      }
    };

    return createAdjustableReportAboutIssues(linkDescription, getIssue, issues, hasMore);
  }

  /**
   * Draft comments and issue comments both reach their issue through the "issue" link; any entity
   * that is not a DraftComment is cast as an IssueComment.
   */
  public static String createReportAboutComments(String linkDescription, Iterable<Entity> comments, boolean hasMore) {
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue = new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      public Entity invoke(Entity it) {
        if (DnqUtils._instanceOf(it, "DraftComment")) {
          return (Entity) AssociationSemantics.getToOne((Entity) DnqUtils.cast(it, "DraftComment"), "issue");
        }
        return (Entity) AssociationSemantics.getToOne((Entity) DnqUtils.cast(it, "IssueComment"), "issue");
      }
    };

    return createAdjustableReportAboutIssues(linkDescription, getIssue, comments, hasMore);
  }

  /**
   * Attachments reach their issue through their own "issue" link.
   */
  public static String createReportAboutAttachments(String linkDescription, Iterable<Entity> attachments, boolean hasMore) {
    _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue = new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      public Entity invoke(Entity it) {
            Entity attachment = (Entity) DnqUtils.cast(it, "IssueAttachment");
        return (Entity) AssociationSemantics.getToOne(attachment, "issue");
      }
    };

    return createAdjustableReportAboutIssues(linkDescription, getIssue, attachments, hasMore);
  }

  /**
   * The count picks the template: two entities give "A, B" with the plural template; one entity
   * with hasMore false gives the singular template; an empty iterable with hasMore false also
   * takes the singular template, with an empty ID list.
   */
  protected static String createAdjustableReportAboutIssues(String linkDescrition, _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue, Iterable<Entity> entities, boolean hasMore) {
    StringBuilder sb = new StringBuilder();
    Iterator<Entity> it = entities.iterator();
    int count = 0;
    while (it.hasNext()) {
      Entity issue = getIssue.invoke(it.next());
      sb.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));

      count++;

      // The separator and a space are appended only when another item follows, so the list never
      // ends with a separator.
      if (it.hasNext()) {
        sb.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.comma_separator")).append(' ');
      }
    }

    // The plural template receives the description, the joined IDs, the hasMore flag and the
    // localized "and more" text as its arguments.
    return count > 1 || hasMore ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.{link_description}_{issues_list}{__conditional__and_more}_issues", linkDescrition, sb, hasMore, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil._and_more")) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConstraintsErrorMessageUtil.{link_description}_{issue_id}_issue", linkDescrition, sb);
  }
}
