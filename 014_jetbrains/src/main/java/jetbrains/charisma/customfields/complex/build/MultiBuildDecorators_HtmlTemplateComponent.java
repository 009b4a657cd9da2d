/*
 * Renders a build-type custom field that may hold several values as HTML, reading everything from
 * the "wrapper" template parameter. The before-render handler caches the wrapper's presentation
 * string, which is later reused both in each item's tooltip and as the text shown when the field
 * is empty. A non-empty value yields an outer span holding one div per build, separated by commas
 * and followed by a caret icon. An empty value yields a single span with the presentation text.
 * The "first" field tracks comma placement across loop iterations and is reset after each pass.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MultiBuildDecorators_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True until the first build div of the current pass is written; it decides whether a ", "
   * separator is emitted before the next div.
   */
  private boolean first;
  /**
   * Filled by the before-render handler from the wrapper, so it is set before renderTemplate reads
   * it for titles or the empty-value text.
   */
  private String presentation;

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildDecorators", templateParameters);
  }

  public MultiBuildDecorators_HtmlTemplateComponent() {
    super(null, null, "MultiBuildDecorators");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The wrapper parameter is cast without a check, so a missing or differently typed
        // "wrapper" fails here before any HTML is written.
        MultiBuildDecorators_HtmlTemplateComponent.this.presentation = ((MultiBundleFieldWrapper) getTemplateParameters().get("wrapper")).getPresentation();
      }
    };
  }

  protected void initTemplateProperties() {
    // Starts each component with no separator pending, matching the reset at the end of the render
    // loop.
    this.first = true;
  }

  protected void onEnter() {
    // renderTemplate unboxes this parameter as a Boolean, which would throw on null; an absent
    // value is stored as false so the field renders as disabled.
    if (this.getTemplateParameters().get("isWriteAccessible") == null) {
      this.getTemplateParameters().put("isWriteAccessible", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The wrapper's value is the collection of selected builds; an empty collection takes the
    // single-span branch below.
    if (!(QueryOperations.isEmpty(((MultiBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue()))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      // The cn attribute carries the reference path of the "buildContentAnchor" element; both
      // branches emit the same cn and id, so the anchor is found whether or not builds are
      // present.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildContentAnchor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildContentAnchor")})));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The value is copied into a list sequence before iterating, and the items are emitted in
      // that list's order.
      for (Entity item : Sequence.fromIterable(((MultiBundleFieldWrapper<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue()).toListSequence()) {
        builderContext.appendIndent();
        // With builds A, B and C the output is A, then ", " and B, then ", " and C; the separator
        // precedes each div except the first.
        if (!(first)) {
          builderContext.append(HtmlStringUtil.html(", "));
        }
        builderContext.append("<div");
        builderContext.append(" title=\"");
        // The tooltip is a localized message whose two arguments are the field's name presentation
        // and the cached presentation string.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MultiBuildDecorators.{0}_{1}", builderContext, ((MultiBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldNamePresentation(), presentation)));
        builderContext.append("\"");
        builderContext.append(" class=\"attribute buildField ");
        // A false isWriteAccessible adds the "disabled" class to every build div as well as to the
        // empty-value span.
        if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isWriteAccessible"))) {
          builderContext.append("disabled");
        }
        builderContext.append(" ");
        // The colour class comes from item, so each div gets its own build's colour.
        builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(item, "Field")).getMyColor(item));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(item, "name", String.class, null))));
        // Each registered decorator adds its markup for this build after the escaped name; that
        // markup is appended as returned, without the html escaping applied to the name.
        for (BuildDecorator buildDecorator : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
          builderContext.appendIndent();
          builderContext.append(buildDecorator.decorate(item));
          builderContext.appendNewLine();
        }
        builderContext.append("</div>");
        first = false;
        builderContext.appendNewLine();
      }
      // The caret icon is written once after all build divs, inside the outer span.
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      builderContext.appendNewLine();
      // Resetting here keeps the next render of this component from starting with a leading comma.
      first = true;
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    } else {
      // Empty value: no build divs or caret icon, only the presentation text inside the anchor
      // span.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildContentAnchor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildContentAnchor")})));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isWriteAccessible"))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(presentation));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
