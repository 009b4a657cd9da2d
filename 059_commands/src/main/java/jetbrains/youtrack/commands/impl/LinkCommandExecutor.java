package jetbrains.youtrack.commands.impl;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IContext;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Links each processed issue to the fixed issue through a link prototype. The outward flag picks
 * the direction and the role name shown.
 */
public class LinkCommandExecutor extends BaseCommandExecutor {
  private Entity issue;
  private boolean outward;
  private Entity linkPrototype;
  private IContext ctx;

  public LinkCommandExecutor(IContext ctx, Entity linkPrototype, boolean outward, Entity issue) {
    this.ctx = ctx;
    this.linkPrototype = linkPrototype;
    this.outward = outward;
    this.issue = issue;
  }

  public void execute(final Entity it) {
    // An issue is never linked to itself; that case is skipped quietly.
    if (!EntityOperations.equals(it, issue)) {
      // The argument order of link sets the direction. Outward puts the processed issue first,
      // otherwise the fixed issue goes first.
      if (outward) {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(it, issue, linkPrototype);
      } else {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(issue, it, linkPrototype);
      }
    }
  }

  public String getDebugDescription() {
    return getLinkName();
  }

  public String getPresentation() {
    // Three message forms: more than one selected issue shows the count, a single draft shows "new
    // issue", and a single saved issue shows its id.
    if (QueryOperations.getSize(ctx.getSelectedIssues()) > 1) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LinkCommandExecutor.{count}_issues_{relates_to}_{issue}", builderContext, new Object[]{QueryOperations.getSize(ctx.getSelectedIssues()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // The link name, URL and summary are HTML-escaped because they are placed inside
              // markup.
              builderContext.append(HtmlStringUtil.html(getLinkName()));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              {
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<a href=\"");
                builderContext.append(HtmlStringUtil.html(getIssueUrl()));
                builderContext.append("\" title=\"");
                // The summary defaults to null when it is missing.
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
                builderContext.append("\">");
                builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
                builderContext.append("</a>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
              }
              builderContext.append("</span>");
            }
          }
          });
        }
      }, false);
    } else {
      // Reached when the selection has at most one issue; i is its first issue.
      final Entity i = QueryOperations.getFirst(ctx.getSelectedIssues());
      // A draft has no id worth showing, so it is named as a new issue.
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LinkCommandExecutor.new_issue_{relates_to}_{issue}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(getLinkName()));
                builderContext.append("</span>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(final TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                {
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<a href=\"");
                  builderContext.append(HtmlStringUtil.html(getIssueUrl()));
                  builderContext.append("\" title=\"");
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
                  builderContext.append("\">");
                  builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
                  builderContext.append("</a>");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                }
                builderContext.append("</span>");
              }
            }
            });
          }
        }, false);
      } else {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LinkCommandExecutor.{issue}_{relates_to}_{issue}", builderContext, new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(getLinkName()));
                builderContext.append("</span>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(final TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                {
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("<a href=\"");
                  builderContext.append(HtmlStringUtil.html(getIssueUrl()));
                  builderContext.append("\" title=\"");
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
                  builderContext.append("\">");
                  builderContext.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
                  builderContext.append("</a>");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                }
                builderContext.append("</span>");
              }
            }
            });
          }
        }, false);
      }
    }
  }

  /**
   * Built from the current request's context path: context path "/yt" and id X-1 give
   * "/yt/issue/X-1". It needs an active request.
   */
  private String getIssueUrl() {
    String path = BaseApplication.getRequest().getContextPath();
    return path + "/issue/" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  /**
   * The role name depends on the direction, so outward and inward links read differently.
   */
  private String getLinkName() {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype);
  }
}
