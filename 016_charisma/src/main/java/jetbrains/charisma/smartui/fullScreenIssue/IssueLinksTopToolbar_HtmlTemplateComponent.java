/*
 * Builds the toolbar shown above an issue's list of linked issues. Before each render, a handler
 * reads the "issue" template parameter and builds three search items from query builders: linked
 * issues with comments, linked issues with attachments, and all linked issues. It stores them in
 * `inProgressItems` and sets `first`. `renderTemplate` and `doBuildComponentTree` both read that
 * list, so the handler must run before either of them. Both methods produce the same child
 * structure: one "vm" view-mode selector and one "searchLink" child per item, in list order.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.ViewModeSelect_HtmlTemplateComponent;
import jetbrains.charisma.smartui.parser.search.QueryBuilderProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IField;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinksTopToolbar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds withComments, withAttachments and allLinks in that order, which is the order the toolbar
   * shows them in. It is null until the before-render handler fills it, and each handler run
   * replaces it.
   */
  private List<LinksToolbarItem> inProgressItems;
  private LinksToolbarItem withComments;
  private LinksToolbarItem withAttachments;
  private LinksToolbarItem allLinks;
  /**
   * Separator flag for the render loop. The handler sets it to true, and the loop clears it after
   * the first item, so a separator goes before every item except the first.
   */
  private boolean first;

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinksTopToolbar", templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent() {
    super(null, null, "IssueLinksTopToolbar");
  }

  /**
   * Installs the before-render handler that computes the toolbar items and resets `first`. It
   * replaces any handler already set on `beforeRenderHandler`.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Both labels are looked up once here and used by both branches below, so the localizer is
        // not asked again per item.
        String withCommentsText = ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinksTopToolbar_TemplateController.with_comments");
        String withAttachmentsText = ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinksTopToolbar_TemplateController.with_attachments");
        // The "all" item is a links-only query for the issue. Its count field, read next, decides
        // how the other two items get their counts.
        IssueLinksTopToolbar_HtmlTemplateComponent.this.allLinks = new LinksToolbarItem(((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendLinks((Entity) IssueLinksTopToolbar_HtmlTemplateComponent.this.getTemplateParameters().get("issue")).toQuery(), ((jetbrains.mps.internationalization.runtime.Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinksTopToolbar_TemplateController.all"));
        int allLinksCount = IssueLinksTopToolbar_HtmlTemplateComponent.this.allLinks.count;
        // When there are at most 100 linked issues, their list is loaded once and both filtered
        // counts are worked out in memory from that list. For example, 40 links of which 12 have
        // comments gives `withComments` a count of 12. Above 100, the two-argument constructor is
        // used, which is given no precomputed count.
        if (allLinksCount <= 100) {
          List<Entity> allLinksList = IssueLinksTopToolbar_HtmlTemplateComponent.this.allLinks.getIssues();
          // Extends the links query with a positive "has comments" condition for the link. The
          // third argument is the number of loaded linked issues whose `IssueImpl.hasComments`
          // returns true.
          IssueLinksTopToolbar_HtmlTemplateComponent.this.withComments = new LinksToolbarItem(((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendLinks((Entity) IssueLinksTopToolbar_HtmlTemplateComponent.this.getTemplateParameters().get("issue")).appendPositiveHas((IField) ServiceLocator.getBean("predefinedFieldComments")).toQuery(), withCommentsText, QueryOperations.getSize(ListSequence.fromList(allLinksList).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).hasComments(it);
            }
          })));
          // Works like the comments item, but uses the attachments field and `hasAttachments` for
          // the query and the in-memory count.
          IssueLinksTopToolbar_HtmlTemplateComponent.this.withAttachments = new LinksToolbarItem(((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendLinks((Entity) IssueLinksTopToolbar_HtmlTemplateComponent.this.getTemplateParameters().get("issue")).appendPositiveHas((IField) ServiceLocator.getBean("predefinedFieldAttachments")).toQuery(), withAttachmentsText, QueryOperations.getSize(ListSequence.fromList(allLinksList).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).hasAttachments(it);
            }
          })));
        } else {
          // In this branch no list is loaded, and both items receive only their query and label.
          IssueLinksTopToolbar_HtmlTemplateComponent.this.withComments = new LinksToolbarItem(((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendLinks((Entity) IssueLinksTopToolbar_HtmlTemplateComponent.this.getTemplateParameters().get("issue")).appendPositiveHas((IField) ServiceLocator.getBean("predefinedFieldComments")).toQuery(), withCommentsText);
          IssueLinksTopToolbar_HtmlTemplateComponent.this.withAttachments = new LinksToolbarItem(((QueryBuilderProvider) ServiceLocator.getBean("queryBuilderProvider")).createBuilder().appendLinks((Entity) IssueLinksTopToolbar_HtmlTemplateComponent.this.getTemplateParameters().get("issue")).appendPositiveHas((IField) ServiceLocator.getBean("predefinedFieldAttachments")).toQuery(), withAttachmentsText);
        }
        // The array order fixes the display order: comments, attachments, then all.
        IssueLinksTopToolbar_HtmlTemplateComponent.this.inProgressItems = ListSequence.fromListAndArray(new ArrayList<LinksToolbarItem>(), new LinksToolbarItem[]{IssueLinksTopToolbar_HtmlTemplateComponent.this.withComments, IssueLinksTopToolbar_HtmlTemplateComponent.this.withAttachments, IssueLinksTopToolbar_HtmlTemplateComponent.this.allLinks});
        // Resetting the flag on every render keeps a re-render from starting with a separator.
        IssueLinksTopToolbar_HtmlTemplateComponent.this.first = true;
      }
    };
  }

  /**
   * Writes the outer toolbar div, with its ref path under "topToolbar" and its id. Inside it goes
   * a right-aligned button group holding the "vm" child, then an item div with one "searchLink"
   * child per toolbar item. The indent calls are paired with the nesting of the divs.
   */
  protected void renderTemplate(java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // `checkId` is given the full labeled input name for "topToolbar`", and the result is
    // HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"btn-group\">");
    {
      // The previous child named "vm" is reused with fresh, empty parameters if one exists;
      // otherwise a new one is created under this component. It is then registered with the parent
      // and built into the output.
      java.util.Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "vm";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, a detached selector is built with no controller, no parent
        // and no name.
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("vm");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // For three items the output is: item, separator, item, separator, item. That gives two
    // separators and none at the ends.
    for (final LinksToolbarItem item : inProgressItems) {
      // The current component is cast to this class to reach `first`, so the loop relies on this
      // component being the current one while it renders.
      if (!(((IssueLinksTopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).first)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
        builderContext.appendNewLine();
      }
      ((IssueLinksTopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).first = false;
      {
        java.util.Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        // Each child gets its own fresh parameter map, whose only entry is "item", the toolbar
        // item it should link to.
        childTemplateParameters.put("item", item);
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "searchLink";
          // Every search link uses the same child name, "searchLink", and each one looks up a
          // previous child under that name before creating a new one.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("searchLink");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // An empty string followed by a newline leaves a trailing blank line after the closing div.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing any markup. It mirrors `renderTemplate`: one
   * "vm" child, then one "searchLink" child per item with the same "item" parameter, so the tree
   * matches what rendering produces. Unlike rendering, it sets no ref names. Children without a
   * parent are created with the single-map constructor, and each child is built with
   * `buildComponentTree` rather than `buildTemplateComponent`.
   */
  protected void doBuildComponentTree(java.util.Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      java.util.Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "vm";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // This iterates `inProgressItems` directly, so the before-render handler must already have
    // filled the list.
    for (final LinksToolbarItem item : inProgressItems) {
      {
        java.util.Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("item", item);
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = "searchLink";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
