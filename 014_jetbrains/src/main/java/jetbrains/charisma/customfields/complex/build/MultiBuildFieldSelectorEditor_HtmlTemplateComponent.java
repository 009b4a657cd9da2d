/*
 * onEnter builds the field wrapper, and the before-render handler takes a snapshot of write access
 * from it. renderTemplate then draws a div whose id becomes the refresh target. The wrapper is
 * passed to the MultiBuildDecorators child and, when writable, to the checkbox renderer shared
 * with MultiBundleSelectorEditor. A change event writes the checked values through the wrapper,
 * flushes the transient session and refreshes this component, so the page shows the stored value.
 * Every later step reads the wrapper, so onEnter must run before any handler or render.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.customfields.complex.common.MultiBundleSelectorEditor_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Editor for a multi-value build field. The current builds are shown by MultiBuildDecorators;
 * when the field is writable, every build of the bundle is listed with a checkbox, checked for the
 * builds in the value, and each change writes the checked builds as the new value. Parameters:
 * "issue", "cf".
 */
public class MultiBuildFieldSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Built in onEnter from the "issue" and "cf" parameters. The before-render handler, both event
   * functions and renderTemplate all dereference it without a null check.
   */
  private MultiBundleFieldWrapper<Entity> wrapper;
  /**
   * Snapshot of the wrapper's write access, taken before each render. renderTemplate uses it both
   * to decide on the checkboxes and as a parameter of the decorators child.
   */
  private boolean isWriteAccessible;

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildFieldSelectorEditor", templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiBuildFieldSelectorEditor");
  }

  protected void initEventHandlers() {
    // Re-reading write access on every render means a refresh after an access change shows or
    // hides the checkboxes accordingly.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        isWriteAccessible = wrapper.isWriteAccessible();
      }
    };
    // The page sends the change with every checked checkbox; none checked empties the value.
    addEventHandler(new TemplateEventHandler(getWidget("values").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // checkedValues collects the submitted checkboxes of this component. The flush stores the
        // new value before the refresh re-renders, so the decorators show what was saved.
        wrapper.setValue(MultiBundleSelectorEditor_HtmlTemplateComponent.checkedValues(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this));
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this, HtmlTemplate.refresh(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Gives the event handler the wrapper's live write access at event time, not the snapshot
      // taken at the last render.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    // The custom field type of "cf" supplies the wrapper for this issue and field. The cast
    // expects a multi-value bundle field whose values are entities.
    wrapper = (MultiBundleFieldWrapper<Entity>) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Messages reported by the wrapper (e.g. a value that can't be set) are shown to the user.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(MultiBuildFieldSelectorEditor_HtmlTemplateComponent.this, message));
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    String elementId = builderContext.checkId("id", new Object[]{getFullLabeledInputName("editor")});
    setRefreshElementId(elementId);
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(elementId));
    builderContext.append("\" class=\"regCC\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A fresh parameter map is built on every render, so the child always receives the current
    // wrapper and write-access snapshot.
    Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
    childTemplateParameters.put("wrapper", wrapper);
    childTemplateParameters.put("isWriteAccessible", isWriteAccessible);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "MultiBuildDecorators";
      // A child left from the previous render is reused with the new parameters; otherwise a new
      // one is created under the current component.
      if ((childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName)) == null) {
        childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // When there is no current component, the child is built without a parent or controller and
      // is not registered as a child below.
      childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The reference name is set on both paths, so the reused and the new child are addressed
    // alike.
    childTemplateComponent.setRefName("MultiBuildDecorators");
    if (currentTemplateComponent != null) {
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Without write access, the decorators alone show the value and no checkboxes are rendered to
    // change it.
    if (isWriteAccessible) {
      MultiBundleSelectorEditor_HtmlTemplateComponent.renderCheckboxes(wrapper, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
