/*
 * Removes an issue link between each issue the command runs on and one fixed issue, and renders
 * the HTML text that describes the command. The constructor captures the command context, the link
 * prototype, a direction flag and the fixed issue. execute resolves the prototype's persistent
 * class and calls unlink, with the argument order set by the direction flag. getPresentation picks
 * one of three localized templates from the selection in the context. Every template fills its
 * role-name and issue placeholders with closures that write into the same TBuilderContext.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class RemoveLinkCommandExecutor extends BaseCommandExecutor {
  /**
   * The fixed issue at the other end of every removed link; it is also the issue rendered as a
   * hyperlink in each presentation template.
   */
  private Entity issue;
  private Entity linkPrototype;
  /**
   * Source of the selected issues that getPresentation reads to choose its template and its count.
   */
  private IContext ctx;
  /**
   * Decides the argument order passed to unlink and which role name getRoleName returns, so
   * execute and the presentation always use the same direction.
   */
  private boolean outward;

  /**
   * The issue comes last in the parameter list but is stored like the other fields; nothing is
   * validated here.
   */
  public RemoveLinkCommandExecutor(IContext ctx, Entity linkPrototype, boolean outward, Entity issue) {
    this.ctx = ctx;
    this.linkPrototype = linkPrototype;
    this.issue = issue;
    this.outward = outward;
  }

  /**
   * it is the issue the command is applied to. When outward, it goes first and the fixed issue
   * second; otherwise the two are swapped and the same prototype is passed. The persistent class
   * instance is looked up again on every call.
   */
  public void execute(Entity it) {
    if (outward) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(this.linkPrototype, "IssueLinkPrototype")).unlink(it, issue, this.linkPrototype);
    } else {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(this.linkPrototype, "IssueLinkPrototype")).unlink(issue, it, this.linkPrototype);
    }
  }

  @Override
  public String getDebugDescription() {
    // Uses the same outward flag as execute, so the debug text names the role actually being
    // unlinked.
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(this.linkPrototype, "IssueLinkPrototype")).getRoleName(outward, this.linkPrototype);
  }

  @Override
  public String getPresentation() {
    // More than one selected issue selects the count template. The size is queried again inside
    // the closure, so both reads must see the same selection.
    if (QueryOperations.getSize(ctx.getSelectedIssues()) > 1) {
      // ContentBuilder.toString runs the closure against a fresh builder and returns the collected
      // text as the presentation string.
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemoveLinkCommandExecutor.Remove_{count}_issues_{relates_to}_{issue}", builderContext, new Object[]{QueryOperations.getSize(ctx.getSelectedIssues()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Fills the role placeholder: the role name is HTML-escaped and wrapped in a bold
            // span.
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            // Fills the issue placeholder with a bold anchor to the Issue page, with issueId as
            // the query parameter. The whole URL is escaped because it sits inside a quoted href
            // attribute; the link text is the raw id.
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // The newline and indent calls only lay out the generated markup; they do not change
              // what is shown.
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<a href=\"");
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
              builderContext.append("\">");
              builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
              builderContext.append("</a>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</span>");
            }
          }});
        }
      }, false);
    }

    // Reached with at most one selected issue. i is final because the closures below capture it.
    final Entity i = QueryOperations.getFirst(ctx.getSelectedIssues());
    // A draft selection uses the new-issue template, which takes no argument for the selected
    // issue, only the role and the link to the fixed issue.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemoveLinkCommandExecutor.Remove_new_issue_{relates_to}_{issue}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype)));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<a href=\"");
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
              builderContext.append("\">");
              builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
              builderContext.append("</a>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</span>");
            }
          }});
        }
      }, false);
    }
    // A single saved issue: its id is passed as a plain first argument, followed by the same role
    // and link closures used in the other branches.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RemoveLinkCommandExecutor.Remove_{issue}_{relates_to}_{issue}", builderContext, new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Same role rendering as the other branches: the escaped role name in a bold span.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype)));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          // Same bold hyperlink to the fixed issue as the other branches; edit all three together
          // so the templates stay consistent.
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a href=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
            builderContext.append("\">");
            builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
  }
}
