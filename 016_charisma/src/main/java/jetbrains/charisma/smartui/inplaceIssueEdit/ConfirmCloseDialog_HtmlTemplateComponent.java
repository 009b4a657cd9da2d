/*
 * Builds the HTML for a confirmation dialog shown when an in-place issue edit is closed, and
 * handles that dialog's events. Markup is written by appending strings to a TBuilderContext, and
 * the widgets are tagged with ref paths and ids so later responses can find them. show stores the
 * initial checkbox state and whether the checkbox appears, then queues responses that reload the
 * template, make the dialog visible and focus the Cancel button. The OK click and the close
 * method-call event both run close, which hands the current confirm value to the caller's
 * "confirmClose" callback and hides the dialog. The checkbox's posted value is written back into
 * confirm through a populator registered while rendering.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose three fields are set by show before the template is reloaded, so
 * rendering and event handling see them.
 */
public class ConfirmCloseDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Checkbox state: seeded by show, overwritten from the posted checkbox by the populator
   * registered in renderTemplate, and passed to the "confirmClose" callback by close.
   */
  private boolean confirm;
  /**
   * Read only while rendering; when false, no label or checkbox is written, so confirm keeps the
   * value it was given in show.
   */
  private boolean showCheckbox;
  /**
   * Assigned in show; no other member shown here reads it.
   */
  private Entity user;

  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller or parent, the template name falls back to "ConfirmCloseDialog".
   */
  public ConfirmCloseDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ConfirmCloseDialog", templateParameters);
  }

  /**
   * Same default template name as the map constructor, but no template parameters are passed on.
   */
  public ConfirmCloseDialog_HtmlTemplateComponent() {
    super(null, null, "ConfirmCloseDialog");
  }

  /**
   * The OK button is matched by its widget click event name, and close and returnFocus by
   * method-call event paths, so both the button and a direct "methodCall_close" call end in close.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("ok").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ConfirmCloseDialog_HtmlTemplateComponent.this.close();
      }

    }));
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_close")) {
      public void handle() {
        ConfirmCloseDialog_HtmlTemplateComponent.this.close();
      }

    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_returnFocus")) {
      public void handle() {
        ConfirmCloseDialog_HtmlTemplateComponent.this.returnFocus();
      }

    });
  }

  /**
   * Writes a single outer div that holds a tools bar, a centre area with the text and an optional
   * checkbox, and a south bar with OK and Cancel buttons. Fields are read through the builder's
   * current template component, cast to this class, not through this.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the full labeled input name of "closeEditIssueConfirmDialog", and
    // the same name is used for the outer div's id below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditIssueConfirmDialog")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns here and none of the markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditIssueConfirmDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId supplies the id, and the value is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditIssueConfirmDialog")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel edit-content__confirmation-dlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Two empty anchors, "getFocus" and "closeDialog", with href set to javascript:void(0), so
    // following them changes no page. Neither has a handler registered in this class.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"edit-content__confirmation-dlg__text\">");
    // The text comes from the "textConfirmation" template parameter and is HTML-escaped. The cast
    // means a value that is not a String throws ClassCastException.
    builderContext.append(HtmlStringUtil.html((String) ((ConfirmCloseDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("textConfirmation")));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The label and checkbox block is written only when show was called with
    // showDoNotSuggestCheckbox true.
    if (((ConfirmCloseDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showCheckbox) {
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmLabel")})));
      builderContext.append("\"");
      builderContext.append(" class=\"edit-content__confirmation-dlg__label\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the same "confirm" input name as the checkbox id,
      // which ties the label to the checkbox.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirm")}));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The name attribute is the posted parameter name of "confirm", so the submitted checkbox
      // value comes back under that input name.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirm"), new Object[0])));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirm"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirm")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input edit-content__confirmation-dlg__checkbox\"");
      builderContext.append(" type=\"checkbox\"");
      // registerInputValue binds the current confirm value with a populator that later writes the
      // posted boolean back into confirm. The registered value, turned into a boolean by
      // InputUtil.toBoolean, decides whether checked is written.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((ConfirmCloseDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).confirm, new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
          BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
          ((ConfirmCloseDialog_HtmlTemplateComponent) provider.getCurrentTemplateComponent()).confirm = (Boolean) typedValue.getParameterValue(boolean.class);
        }

      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirm"), true, new Object[0]), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ConfirmCloseDialog.Do_not_suggest_this_confirmation", builderContext, new Object[0]);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
    }
    // This and the next closing tag end the text div and the centre wrapper. Each increaseIndent
    // is paired with a decreaseIndent, so the indent returns to its starting level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The OK button's "ok" ref path is the widget whose click event initEventHandlers wires to
    // close.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // Button captions are localized and then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Cancel button is the element that show focuses. No handler for it is registered in this
    // class.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The fields must be set before HtmlTemplate.load, because rendering reads showCheckbox and
   * confirm. The order that follows is reload, then make visible, then focus.
   */
  public void show(Entity user, boolean confirm, boolean showDoNotSuggestCheckbox) {
    this.confirm = confirm;
    this.user = user;
    this.showCheckbox = showDoNotSuggestCheckbox;
    // Queues a response that loads this component's template, which is rendered with the field
    // values just set.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The dialog widget is looked up by its "closeEditIssueConfirmDialog" name and made visible
    // through HtmlDialog.setVisible.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("closeEditIssueConfirmDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("closeEditIssueConfirmDialog", new Object[0])).getWidgetId(), true));
    // Queues evaluated JavaScript of the form $(cr.findGlobal("<cancel id>", [])).focus();, with
    // the Cancel widget id escaped as a JS string literal.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancel"))));
        builderContext.append("\", [])).focus();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }

    }, false, this)));
  }

  /**
   * "confirmClose" must be a one-argument function in the template parameters. It receives
   * confirm, autoboxed to Boolean, and only then is the hide response queued. If the callback
   * throws, the dialog stays visible.
   */
  private void close() {
    if (((_FunctionTypes._void_P1_E0) this.getTemplateParameters().get("confirmClose")) != null) {
      ((_FunctionTypes._void_P1_E0) this.getTemplateParameters().get("confirmClose")).invoke(this.confirm);
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("closeEditIssueConfirmDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("closeEditIssueConfirmDialog", new Object[0])).getWidgetId(), false));
    } else {
      // With no "confirmClose" parameter, the close request fails and the dialog is not hidden.
      throw new IllegalStateException();
    }
  }

  /**
   * The "returnFocus" callback is optional. When it is absent, the event does nothing.
   */
  private void returnFocus() {
    if (((_FunctionTypes._void_P0_E0) this.getTemplateParameters().get("returnFocus")) != null) {
      ((_FunctionTypes._void_P0_E0) this.getTemplateParameters().get("returnFocus")).invoke();
    }
  }
}
