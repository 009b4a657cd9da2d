/*
 * Renders a palette color picker and turns a click into a server-side select call. The picker is a
 * div with one clickable span per IndexedPallete entry. Each span's onclick sends the
 * "methodCall_select" event with that entry's index, and initEventHandlers registers the handler
 * that reads the index back and calls select. select stores the chosen index in the template
 * parameters, passes it to the setter and queues a refresh. The next render therefore marks the
 * new current sample.
 */
package jetbrains.charisma.smartui.colorPicker;

import java.util.Map;

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Picks a color of the palette (IndexedPallete): one sample per entry, painted in the entry's
 * colors and showing "sampleLetter"; the "current" index is marked. A click on a sample makes its
 * index current, hands it to "setter" and draws the picker again. Parameters: "current" (Integer,
 * null for none); "setter" (takes the chosen index); "sampleLetter"; "cssClass" (added to the
 * picker's classes, optional).
 */
public class IndexedColorPicker_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take no controller pass null for it to the base class. The last two use the
   * fixed template name "IndexedColorPicker".
   */
  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> params) {
    super(null, parent, refName, params);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> params) {
    super(controller, null, refName, params);
  }

  public IndexedColorPicker_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> params) {
    super(controller, parent, refName, params);
  }

  public IndexedColorPicker_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "IndexedColorPicker", params);
  }

  public IndexedColorPicker_HtmlTemplateComponent() {
    super(null, null, "IndexedColorPicker");
  }

  protected void initEventHandlers() {
    // This event path must match the one written into each sample's onclick during rendering, or
    // clicks reach no handler.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_select")) {
      public void handle() {
        // The index arrives as the "__param__index" event parameter, converted to Integer. select
        // also accepts null.
        IndexedColorPicker_HtmlTemplateComponent.this.select((Integer) ControllerOperations.getEventParameter("__param__index", Integer.class));
      }
    });
  }

  /**
   * Makes the entry with the given index the current one and tells the setter.
   */
  public void select(Integer index) {
    // The index is normalized through getByIndex, so "current" holds a real palette index: null,
    // or an index that names no entry (e.g. 42), is stored as 0.
    int chosen = IndexedPallete.getByIndex(index).getIndex();
    getTemplateParameters().put("current", chosen);
    _FunctionTypes._void_P1_E0<? super Integer> setter = (_FunctionTypes._void_P1_E0<? super Integer>) getTemplateParameters().get("setter");
    // The setter is optional. Without one, the choice is kept only in this component's parameters.
    if (setter != null) {
      setter.invoke(chosen);
    }
    // Queues a refresh so the browser redraws the picker with the new current mark.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  protected void renderTemplate(Map<String, Object> $root, TBuilderContext builderContext) {
    // The id is derived from the labeled input name "colorPicker" and registered as the refresh
    // target, so a refresh replaces this same div.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{getFullLabeledInputName("colorPicker")});
    setRefreshElementId(elementId);
    // When tryRenderHidden reports that it wrote the output, the body below is skipped.
    if (tryRenderHidden($root, builderContext, elementId)) {
      return;
    }
    Integer current = (Integer) getTemplateParameters().get("current");
    String cssClass = (String) getTemplateParameters().get("cssClass");
    String sampleLetter = (String) getTemplateParameters().get("sampleLetter");
    builderContext.appendIndent();
    builderContext.append("<div class=\"color-picker");
    // A missing or empty cssClass adds nothing to the class list, not even a space.
    if (cssClass != null && cssClass.length() > 0) {
      builderContext.append(" ");
      builderContext.append(HtmlStringUtil.html(cssClass));
    }
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{getFullLabeledInputName("colorPicker")})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (IndexedPallete entry : IndexedPallete.values()) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"color-picker__sample ");
      builderContext.append(HtmlStringUtil.html(entry.getCssClass()));
      // The comparison is by index value, and a null current marks no sample.
      if (current != null && current.intValue() == entry.getIndex()) {
        builderContext.append(" color-picker__sample_current");
      }
      builderContext.append("\" style=\"color: ");
      builderContext.append(HtmlStringUtil.html(entry.getFg()));
      builderContext.append("; background-color: ");
      builderContext.append(HtmlStringUtil.html(entry.getBg()));
      builderContext.append(";\" onclick=\"");
      // The event path is first made a JavaScript string literal, then the whole call is
      // HTML-escaped because it sits inside a double-quoted attribute. For example, entry 5 sends
      // {__param__index: 5}.
      builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(getEventPath("methodCall_select")) + "\", {__param__index: " + entry.getIndex() + "});"));
      builderContext.append("\">");
      // A missing sampleLetter leaves the sample empty but still painted in its colors.
      builderContext.append(HtmlStringUtil.html(sampleLetter == null ? "" : sampleLetter));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
