/*
 * Renders one build field as HTML and builds the matching child component tree. If the
 * "writeAccessible" parameter is true it writes a clickable anchor with a caret icon; otherwise it
 * writes a div marked disabled. Both forms carry a localized title, the wrapper's CSS class and
 * the escaped "presentation" text, and both nest a "BuildDecorators" child that is given the same
 * wrapper. onEnter supplies a default for writeAccessible before renderTemplate and
 * doBuildComponentTree read it, and both of those methods need "wrapper" and "presentation" set by
 * the caller, or the casts and calls on them fail.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachBuildContent_HtmlTemplateComponent extends TemplateComponent {
  public AttachBuildContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "AttachBuildContent" with no action controller and no parent, as
   * the no-argument constructor below also does.
   */
  public AttachBuildContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachBuildContent", templateParameters);
  }

  public AttachBuildContent_HtmlTemplateComponent() {
    super(null, null, "AttachBuildContent");
  }

  protected void onEnter() {
    {

      // Only a missing or null value is replaced, so a true or false given by the caller stands.
      // Without this default, the Boolean casts in renderTemplate and doBuildComponentTree would
      // unbox null and throw a NullPointerException.
      if (getTemplateParameters().get("writeAccessible") == null) {
        getTemplateParameters().put("writeAccessible", false);
      }
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The do/while(false) is a block that break can leave. When the writable branch finishes it
    // breaks, so the disabled div below runs only when writeAccessible is false.
    do {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("writeAccessible")) {
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          // The cn attribute holds the ref path of "buildContentAnchor". The id below comes from
          // the full labeled input name of the same anchor, passed through checkId under the key
          // "id" and then HTML-escaped.
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("buildContentAnchor"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("buildContentAnchor")})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The localized title takes builderContext first, then the field name and the
          // presentation; the whole title is HTML-escaped once.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachBuildContent.{0}_{1}_1", new Object[]{builderContext, ((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldNamePresentation(), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("presentation")})));
          builderContext.append("\"");
          builderContext.append(" class=\"attribute buildField ");
          // The wrapper's CSS class is appended unescaped, after the fixed classes "attribute
          // buildField ".
          builderContext.append(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getCssClass());
          builderContext.append("\"");
          // javascript:void(0) makes the anchor clickable without navigating anywhere.
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The escaped presentation and the caret icon span share one indented line inside the
          // anchor.
          builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("presentation")));
          builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
          // The child gets a fresh map that holds only the wrapper, so "presentation" and
          // "writeAccessible" do not reach BuildDecorators.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "BuildDecorators";
            // A child of the same name that the context still holds from an earlier build is
            // reused and given the new parameters. Otherwise a new child is created with the
            // current component as its parent.
            if ((childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName)) == null) {
              childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, the child has no parent, no controller and no name until
            // setRefName below.
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // The ref name is set on every path, including a reused child.
          childTemplateComponent.setRefName("BuildDecorators");
          TemplateComponent currentComponentRef = builderContext.getCurrentTemplateComponent();
          if (currentComponentRef != null) {
            // Registers the child under its template name so that a later build can find it again.
            currentComponentRef.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The decorators are written into the same context after the closing anchor tag, so they
          // sit beside the anchor, not inside it.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          break;
        }
      }
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" title=\"");
        // Same title arguments as the anchor's, but with the message key ending in _2, so the
        // read-only title can be worded differently.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachBuildContent.{0}_{1}_2", new Object[]{builderContext, ((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getFieldNamePresentation(), (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("presentation")})));
        builderContext.append("\"");
        // "disabled" takes the place of "buildField" here, while the wrapper's class is still
        // appended unescaped.
        builderContext.append(" class=\"attribute disabled ");
        builderContext.append(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getCssClass());
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("presentation")));
        builderContext.appendNewLine();
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "BuildDecorators";
          if ((childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName)) == null) {
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("BuildDecorators");
        TemplateComponent currentComponentRef = builderContext.getCurrentTemplateComponent();
        if (currentComponentRef != null) {
          currentComponentRef.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Unlike the writable branch, the decorators render inside the div, at its increased
        // indent, before the closing tag.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        break;
      }
    } while (false);
  }

  /**
   * Builds only the child component hierarchy, without output, choosing the branch the same way
   * renderTemplate does. Both branches create the same "BuildDecorators" child with the same
   * wrapper, so writeAccessible changes the markup but not the tree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    do {
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("writeAccessible")) {
        {
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "BuildDecorators";
            // The test is the inverse of the one in renderTemplate, but the effect is the same:
            // reuse the old child with new parameters, or else create one with the current
            // component as parent.
            if ((childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName)) != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Registration goes straight through currentTemplateComponent, and no ref name is set
            // here, unlike in renderTemplate.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // With no current component, the child is built with the parameters-only constructor,
            // where renderTemplate passes nulls to the four-argument one.
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(childTemplateParameters);
          }
          // buildComponentTree recurses into the child's own tree without writing any markup.
          // renderTemplate uses buildTemplateComponent instead, which produces the child's output.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
          break;
        }
      }
      {
        // This false branch is the same as the true branch above. It runs only when
        // writeAccessible is false, because the true branch breaks out first.
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("wrapper", (SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "BuildDecorators";
          if ((childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName)) != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new BuildDecorators_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        break;
      }
    } while (false);
  }
}
