/*
 * Renders the line of a change hint saying that commands from the change are not applied because
 * its author is not a user. It renders nothing at all when the change has a tracker user. The
 * change comes from the "change" template parameter, which is cast to CommonChangeDTO.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The part of a change hint shown when the change has no user of the tracker: commands in the
 * change are then not applied.
 */
public class VcsHintCommandNoUser_HtmlTemplateComponent extends TemplateComponent {

  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form: no action controller, no parent, and the template name fixed as
   * VcsHintCommandNoUser; the other two constructors take the name from the caller.
   */
  public VcsHintCommandNoUser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsHintCommandNoUser", templateParameters);
  }

  protected void renderTemplate(Map<String, Object> __rootMap__, TBuilderContext builderContext) {
    // The "change" parameter must be present: without it, change is null and the user check below
    // throws NullPointerException.
    CommonChangeDTO change = (CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change");
    // A change with a user produces no output, not even the indent.
    if (change.user != null) {
      return;
    }
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VcsHintCommandNoUser.Commands_from_this_change_are_not_applied_because_its_author_is_not_a_user", builderContext);
    // The message ends with an HTML line break plus a new line in the builder, so whatever is
    // rendered next starts on its own line.
    builderContext.append("<br/>");
    builderContext.appendNewLine();
  }
}
