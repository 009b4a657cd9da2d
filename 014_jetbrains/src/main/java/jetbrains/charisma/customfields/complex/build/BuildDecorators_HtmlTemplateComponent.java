/*
 * Renders the "BuildDecorators" HTML template. It takes the build from the template's "wrapper"
 * parameter and runs it through every configured build decorator. The decorator list comes from
 * the "buildDecorators" service bean each time rendering happens. Each constructor passes null for
 * whichever of the action controller or the parent component it does not receive.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class BuildDecorators_HtmlTemplateComponent extends TemplateComponent {
  public BuildDecorators_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BuildDecorators_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    // When no name is given, the template name defaults to "BuildDecorators".
    super(null, null, "BuildDecorators", templateParameters);
  }

  public BuildDecorators_HtmlTemplateComponent() {
    super(null, null, "BuildDecorators");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The bean's list must be set before rendering, because the loop iterates over it directly.
    // Decorators run in list order.
    for (BuildDecorator buildDecorator : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {
      builderContext.appendIndent();
      // Gets the wrapper parameter from the component that is rendering now, casts its value to
      // Build, and adds the decorator's text on its own indented line.
      builderContext.append(buildDecorator.decorate(DnqUtils.cast(((SingleBundleFieldWrapper) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("wrapper")).getValue(), "Build")));
      builderContext.appendNewLine();
    }
  }
}
