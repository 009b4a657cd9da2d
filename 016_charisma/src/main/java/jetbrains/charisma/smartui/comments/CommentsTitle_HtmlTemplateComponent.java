/*
 * Writes the comments heading of an issue. The count from IssueImpl.getCommentsCount is inserted
 * into the localized "IssueTabs.{number}_Comments" message. onEnter fills in false for the two
 * flag parameters so renderTemplate can unbox them directly. There are three output shapes: plain
 * escaped text for use inside an attribute; a span with a separate counter span with a fixed id
 * when regular UI updates are allowed; otherwise a span whose message holds the count in
 * parentheses.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The comments heading of an issue: the localized title with the number of comments the user may
 * read. Parameters: "issue"; "isAttribute" (written inside an attribute: plain text only);
 * "allowRegularUiUpdate" (the number gets its own element, updated in place).
 */
public class CommentsTitle_HtmlTemplateComponent extends TemplateComponent {
  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public CommentsTitle_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public CommentsTitle_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "CommentsTitle", params);
  }

  public CommentsTitle_HtmlTemplateComponent() {
    super(null, null, "CommentsTitle");
  }
  /**
   * Without these defaults, the Boolean unboxing in renderTemplate would throw
   * NullPointerException whenever a caller leaves out a flag.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("isAttribute") == null) {
      getTemplateParameters().put("isAttribute", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    Entity issue = (Entity) getTemplateParameters().get("issue");
    long count = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(issue);
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    if ((Boolean) getTemplateParameters().get("isAttribute")) {
      // In attribute mode the raw count is passed, zero included, and no markup is written. For
      // example, an issue with no comments still gets the message with 0.
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("IssueTabs.{number}_Comments", count)));
      return;
    }
    builderContext.append("<span class=\"comments-title\">");
    if ((Boolean) getTemplateParameters().get("allowRegularUiUpdate")) {
      // Here the message gets an empty number, and the count goes into its own span so that it can
      // be updated in place through that span's id.
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("IssueTabs.{number}_Comments", "")));
      builderContext.append("<span class=\"ring-tabs__btn__counter\" id=\"");
      // The id is the fixed name "issueCommentsCounter", not one derived from this component's
      // input name.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("issueCommentsCounter", new Object[0])));
      builderContext.append("\">");
      // A count of zero writes an empty counter rather than "0".
      builderContext.append(count > 0 ? String.valueOf(count) : "");
      builderContext.append("</span>");
    } else {
      // For example, 3 comments put "(3)" into the message, and 0 comments put an empty string.
      builderContext.append(HtmlStringUtil.html(localizer.localizedMsg("IssueTabs.{number}_Comments", count > 0 ? "(" + count + ")" : "")));
    }
    builderContext.append("</span>");
  }
}
