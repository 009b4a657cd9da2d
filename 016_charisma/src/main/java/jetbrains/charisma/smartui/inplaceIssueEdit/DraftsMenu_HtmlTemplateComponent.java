/*
 * Renders a dropdown listing the current user's saved drafts and handles deleting one of them.
 * Before each render, the before-render handler loads the user's ordered drafts into a field.
 * renderTemplate and doBuildComponentTree then read that field, so it must be filled first. When
 * the list is empty, only an empty wrapper div is written. Otherwise a toggle button showing the
 * draft count is written, followed by a list that hosts the child component "c", built from
 * DraftsMenuContent and given the same drafts. Clicking that child's "delete" widget removes the
 * draft, flushes the session and refreshes this menu.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.DraftsProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DraftsMenu_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Snapshot of the current user's drafts taken in the before-render handler. The emptiness check,
   * the count label and the child component all read this one value.
   */
  private Iterable<Entity> orderedDrafts;

  public DraftsMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DraftsMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DraftsMenu", templateParameters);
  }

  public DraftsMenu_HtmlTemplateComponent() {
    super(null, null, "DraftsMenu");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before rendering and rebuilds the snapshot for the current user. toListSequence
    // materialises the drafts once, so later reads do not each go back to the provider.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        orderedDrafts = Sequence.fromIterable(new DraftsProvider(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getOrderedDrafts()).toListSequence();
      }
    };

    // The event is looked up on the "delete" widget of child "c", so the click comes from the
    // child's markup but is handled here. Parameter 0 of the request carries the draft entity.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "c").getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity draft = (Entity) HtmlComponentUtil.getParameter(0, Entity.class);
        // The draft list is fetched fresh rather than read from the snapshot. A draft is removed
        // only if it is among the current user's drafts; any other entity is left untouched, and
        // the menu is still refreshed.
        if (Sequence.fromIterable(new DraftsProvider(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()).getOrderedDrafts()).contains(draft)) {
          EntityOperations.remove(draft);
          // Flushing the transient session commits the removal before the refresh re-reads the
          // drafts, so the deleted entry is gone from the new list.
          DnqUtils.getCurrentTransientSession().flush();
        }
        // The refresh is queued on every click, whether or not anything was deleted.
        Widget.addCommandResponseSafe(DraftsMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(DraftsMenu_HtmlTemplateComponent.this));
      }
    }));

  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Takes the "id" parameter string, with the labeled input name of dMenu passed as the fallback
    // argument. The same id becomes the refresh target and the div's id.
    String id = (String)ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dMenu"));
    // The refresh element id is set before the hidden check, so it is recorded even when
    // tryRenderHidden ends the render early.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // <div> element
    builderContext.appendIndent();
    builderContext.append("<div");
    // addTemplateReference
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path of dMenu, which ties the markup to this template
    // component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dMenu"));
    builderContext.append("\"");
    // addTemplateParamAttributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    // put id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dMenu"))));
    builderContext.append("\"");
    // other parameters
    builderContext.append(" class=\"draft__list__dropdown\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // <If> statement
    boolean condition0 = !(QueryOperations.isEmpty(orderedDrafts));
    if (condition0) {
      // <button> element
      builderContext.appendIndent();
      builderContext.append("<button");
      // addTemplateReference
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("savedDrafts"));
      builderContext.append("\"");
      // addTemplateParamAttributes
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      // put id
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("savedDrafts"))));
      builderContext.append("\"");
      // other parameters
      builderContext.append(" class=\"jt-menu-button draft__list__action\"");
      builderContext.append(" data-toggle-onclick=\"true\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // <span> element
      builderContext.appendIndent();
      // This span holds the localized DraftOptions.saved_drafts message, which receives the
      // snapshot size. With three drafts, 3 is passed in.
      builderContext.append("<span");
      // put id
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("draftMenuLabel")));
      builderContext.append("\"");
      // other parameters
      builderContext.append(" class=\"draft__list__action\">");

      // <LangTag> statement
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DraftOptions.saved_drafts", builderContext, QueryOperations.getSize(orderedDrafts));

      builderContext.append("</span>");
      builderContext.appendNewLine();
      // <span> element
      builderContext.appendIndent();
      builderContext.append("<span");
      // other parameters
      builderContext.append(" class=\"ring-font-icon ring-font-icon_caret-down\">");

      builderContext.append("</span>");
      builderContext.appendNewLine();
      // <span> element
      builderContext.appendIndent();
      builderContext.append("<span");
      // other parameters
      builderContext.append(" class=\"jt-menu-btn-arrow\">");

      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      // </button>
      // <ul> element
      builderContext.appendIndent();
      builderContext.append("<ul");
      // other parameters
      builderContext.append(" class=\"jt-menu\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // <TemplateComponent> statement
      builderContext.appendIndent();
      // <c/>
      // newParamsMap
      Map<String, Object> declaredChildParams = TemplateComponent.newParamsMap();
      // The child gets the parent's "issue" parameter as currentIssue, together with the same
      // draft snapshot.
      declaredChildParams.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      declaredChildParams.put("orderedDrafts", orderedDrafts);
      TemplateComponent localTemplateComponent;
      String childTemplateName = "c";
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // With a parent present, a child "c" from an earlier render is reused and only its
      // parameters are replaced. A new child is created only when no earlier one exists.
      if (parentTemplateComponent != null) {
        localTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (localTemplateComponent == null) {
          localTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, declaredChildParams);
        } else {
          localTemplateComponent.setTemplateParameters(declaredChildParams);
        }
      } else {
        // Without a parent component the child is built unattached, with null controller, parent
        // and name.
        localTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(null, null, null, declaredChildParams);
      }
      // The ref name "c" must match the name used by the delete handler's getChild lookup.
      localTemplateComponent.setRefName(childTemplateName);
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        currentComponent.addChildTemplateComponent(localTemplateComponent.getTemplateName(), localTemplateComponent);
      }
      // The child writes its own markup here, between the opening and closing ul tags.
      TemplateComponent.buildTemplateComponent(localTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      // </ul>
    }
    // end <If>
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // </div>
  }

  /**
   * Builds the same child tree as renderTemplate without writing markup, using the same condition.
   * The drafts snapshot must already be set, or the child set up here will disagree with the
   * rendered one.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // <If> statement
    boolean condition0 = !(QueryOperations.isEmpty(orderedDrafts));
    if (condition0) {
      // <TemplateComponent> statement
      // <c/>
      // newParamsMap
      Map<String, Object> declaredChildParams = TemplateComponent.newParamsMap();
      declaredChildParams.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      declaredChildParams.put("orderedDrafts", orderedDrafts);
      TemplateComponent localTemplateComponent;
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        String childTemplateName = "c";
        localTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (localTemplateComponent != null) {
          localTemplateComponent.setTemplateParameters(declaredChildParams);
        } else {
          localTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(parentTemplateComponent, childTemplateName, declaredChildParams);
        }
        // The child is registered under its template name so that later calls can find it again
        // through getOldChildTemplateComponent.
        parentTemplateComponent.addChildTemplateComponent(localTemplateComponent.getTemplateName(), localTemplateComponent);
      } else {
        // With no parent component, the child is built from the parameter map alone and its
        // template name comes from that constructor.
        localTemplateComponent = new DraftsMenuContent_HtmlTemplateComponent(declaredChildParams);
      }
      TemplateComponent.buildComponentTree(localTemplateComponent, builderContext);
    }
    // end <If>
  }

}
