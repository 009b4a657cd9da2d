/*
 * Lets a user edit a multi-value bundle field of an issue through one `MultiBundleFieldWrapper`.
 * `onEnter` builds that wrapper from the "issue" and "cf" parameters, so it must run before any
 * render or event uses it. The before-render handler caches write access and presentation in
 * fields for `renderTemplate`. `renderTemplate` and `renderCheckboxes` write the link and
 * checkboxes. The "values" change handler reads the checked ids back through `checkedValues`,
 * writes them through the wrapper, flushes and asks for a refresh. The refresh renders again with
 * freshly read state.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Editor for a multi-value bundle field (enum, version, owned field). Shows the current value as a
 * link; when the field is writable, it also lists every element of the bundle with a checkbox,
 * checked for the elements in the value. Each change of the checkboxes writes the checked elements
 * as the new value. Parameters: "issue", "cf".
 */
public class MultiBundleSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set once in `onEnter`; every handler and the render read the field through it.
   */
  private MultiBundleFieldWrapper<Entity> wrapper;
  /**
   * Cached by the before-render handler so one render uses a single snapshot, and refreshed before
   * each later render.
   */
  private String presentation;
  private boolean isWriteAccessible;

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBundleSelectorEditor", templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiBundleSelectorEditor");
  }

  protected void initEventHandlers() {
    // Access and presentation are read again before every render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        isWriteAccessible = wrapper.isWriteAccessible();
        presentation = wrapper.getPresentation();
      }
    };
    // The page sends the change with every checked checkbox; none checked empties the value.
    addEventHandler(new TemplateEventHandler(getWidget("values").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Writing the whole checked set replaces the previous value, so a removal needs no
        // separate event.
        wrapper.setValue(checkedValues(MultiBundleSelectorEditor_HtmlTemplateComponent.this));
        // Flushing before the refresh lets the refreshed render read the new value, and lets store
        // errors surface in this event rather than later.
        DnqUtils.getCurrentTransientSession().flush();
        // `renderTemplate` registers the outer div's id as the refresh target, so the whole editor
        // is re-rendered with the new presentation.
        Widget.addCommandResponseSafe(MultiBundleSelectorEditor_HtmlTemplateComponent.this, HtmlTemplate.refresh(MultiBundleSelectorEditor_HtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Asks the wrapper at event time rather than using the `isWriteAccessible` field cached at
      // the last render.
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
  }

  protected void onEnter() {
    // The field type chosen for the "cf" entity supplies the wrapper. The cast assumes that type
    // is a multi-bundle field.
    wrapper = (MultiBundleFieldWrapper<Entity>) IssueRequestDataHolder.get().getCustomFieldType((Entity) getTemplateParameters().get("cf")).getFieldWrapper((Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
    // Messages reported by the wrapper (e.g. a value that can't be set) are shown to the user.
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        Widget.addCommandResponseSafe(MultiBundleSelectorEditor_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(MultiBundleSelectorEditor_HtmlTemplateComponent.this, message));
      }
    });
  }

  /**
   * The bundle elements whose checkboxes (rendered by renderCheckboxes for the component) the page
   * sent checked with the current request.
   */
  public static Iterable<Entity> checkedValues(TemplateComponent component) {
    List<Entity> result = new ArrayList<Entity>();
    // Must use the same input name that `renderCheckboxes` gave the checkboxes, so `component` has
    // to be the component that rendered them. `getParameterValues` returns null when no checkbox
    // was sent.
    String[] checked = BaseApplication.getRequest().getParameterValues(component.getFullLabeledInputName("values"));
    if (checked != null) {
      TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
      for (String id : checked) {
        // Reverses `converter.toString(element)` from `renderCheckboxes`. Ids that resolve to no
        // entity are dropped instead of failing the change.
        Entity value = converter.<Entity>fromString(id, Entity.class.getName());
        if (value != null) {
          result.add(value);
        }
      }
    }
    // Empty when nothing was checked, which the change handler writes as an empty value.
    return result;
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    String elementId = builderContext.checkId("id", new Object[]{getFullLabeledInputName("editor")});
    // Makes this outer div the element that `HtmlTemplate.refresh` replaces.
    setRefreshElementId(elementId);
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(elementId));
    builderContext.append("\" class=\"regCC\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("groupValue")})));
    builderContext.append("\" title=\"");
    // Combines the field's name with its current presentation. For field name "Tags" and
    // presentation "x" the title is "Tags: x".
    builderContext.append(HtmlStringUtil.html(wrapper.getFieldNamePresentation() + ": " + presentation));
    builderContext.append("\" class=\"attribute ");
    builderContext.append(HtmlStringUtil.html(wrapper.getCssClass()));
    // A read-only field still shows its value but gets the "disabled" class, and its checkboxes
    // are not rendered at all.
    if (!(isWriteAccessible)) {
      builderContext.append(" disabled");
    }
    builderContext.append("\" href=\"javascript:void(0)\">");
    builderContext.append(HtmlStringUtil.html(presentation));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Without write access no checkboxes exist, so the page can send no "values" change.
    if (isWriteAccessible) {
      renderCheckboxes(wrapper, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * One checkbox per element of the bundle, in the bundle's order, all under the "values" input.
   */
  public static void renderCheckboxes(MultiBundleFieldWrapper<Entity> wrapper, TBuilderContext builderContext) {
    // Input names and ref paths come from the component now rendering, which ties them to the one
    // `checkedValues` later reads.
    TemplateComponent component = builderContext.getCurrentTemplateComponent();
    TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    // Read once here, before the loop over possible values, to decide which boxes start checked.
    Iterable<Entity> value = wrapper.getValue();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The ref path links this div to the component's "values" widget, whose change event the
    // editor handles.
    builderContext.append(component.getRefPath("values"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{component.getFullLabeledInputName("values")})));
    builderContext.append("\" class=\"bundle-values\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (Entity element : Sequence.fromIterable(wrapper.getPossibleValues())) {
      builderContext.appendIndent();
      builderContext.append("<label><input type=\"checkbox\" name=\"");
      builderContext.append(HtmlStringUtil.html(component.getFullLabeledInputName("values")));
      builderContext.append("\" value=\"");
      // The value attribute holds the converter's string form of the element, which
      // `checkedValues` turns back into the entity.
      builderContext.append(HtmlStringUtil.html(converter.toString(element)));
      builderContext.append("\"");
      // A null value leaves every box unchecked instead of failing.
      if (value != null && QueryOperations.contains(value, element)) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      // The label text comes from the element's own Field presentation, not from its raw name.
      builderContext.append(HtmlStringUtil.html(((FieldImpl) DnqUtils.getPersistentClassInstance(element, "Field")).getPresentation(element)));
      builderContext.append("</label>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
