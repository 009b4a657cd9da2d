package jetbrains.charisma.smartui.layout;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The attributes that make an element a widget of the component being written: its reference
 * path ("cn"), the template parameters and its id, so that the page script binds its events.
 */
public class WidgetMarkup {
  private WidgetMarkup() {
  }

  public static void attributes(TBuilderContext builderContext, String widgetName) {
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(widgetName));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName(widgetName)})));
    builderContext.append("\"");
  }
}
