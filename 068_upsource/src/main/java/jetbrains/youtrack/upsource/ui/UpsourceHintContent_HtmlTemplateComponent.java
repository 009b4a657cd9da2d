/*
 * Renders the hint shown for an Upsource change. It embeds the shared VcsHintCommon and
 * VcsHintCommandNoUser templates, each receiving the "change" parameter read from the current
 * component. If the change's noUserReason equals UPSOURCE_NO_USER, it adds two localized sentences
 * separated by a line break. doBuildComponentTree creates or reuses the same two children and
 * recurses through buildComponentTree. renderTemplate repeats the reuse-or-create steps, builds
 * each child with buildTemplateComponent and appends its own markup. Both expect builderContext's
 * current component to be this one, carrying a CommonChangeDTO under "change".
 */
package jetbrains.youtrack.upsource.ui;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.integration.vcs.ui.VcsHintCommandNoUser_HtmlTemplateComponent;
import jetbrains.youtrack.integration.vcs.ui.VcsHintCommon_HtmlTemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class UpsourceHintContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: attached to a parent under a caller-chosen name, with no action controller.
   */
  public UpsourceHintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UpsourceHintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root form with an action controller and no parent.
   */
  public UpsourceHintContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UpsourceHintContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone forms fall back to the template name "UpsourceHintContent", which is what the
   * factory's no-argument create produces.
   */
  public UpsourceHintContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpsourceHintContent", templateParameters);
  }

  public UpsourceHintContent_HtmlTemplateComponent() {
    super(null, null, "UpsourceHintContent");
  }


  /**
   * Output order is fixed: the common hint first, then the no-user command hint, then the optional
   * Upsource explanation. Reordering the blocks reorders the rendered hint.
   */
  protected void renderTemplate(Map<String, Object> __rootMap__, TBuilderContext builderContext) {
    {
      // Each child gets its own fresh parameter map, so setting parameters on one child never
      // affects the other.
      Map<String, Object> __params__ = TemplateComponent.newParamsMap();

      // add templateParam binding
      __params__.put("change", ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));

      // build template component
      Object builtComponent;

      {
        // finds existing build template
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent != null) {  // checks if current build template is not null

          String templateName = "VcsHintCommon";
          // getOldChildTemplateComponent returns the child kept from an earlier build under this
          // name. Reusing it keeps that component and only swaps in the new parameters.
          Object tempBuilderContext = builderContext.getOldChildTemplateComponent(templateName);
          if (tempBuilderContext == null) {       //  if it doesn't exist, create it
            builtComponent = new VcsHintCommon_HtmlTemplateComponent(currentTemplateComponent, templateName, __params__);

          } else {   // otherwise, simply sets parameters

            builtComponent = tempBuilderContext;
            ((TemplateComponent) builtComponent).setTemplateParameters(__params__);
          }

        } else {
          builtComponent = new VcsHintCommon_HtmlTemplateComponent(null, null, null, __params__);
        }

        // sets component refName
        ((TemplateComponent) builtComponent).setRefName("VcsHintCommon");

        // appends to chilren list of the parent
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          // The child is registered under its template name, which lets the next pass find it
          // again through getOldChildTemplateComponent.
          parentTemplateComponent.addChildTemplateComponent(((TemplateComponent) builtComponent).getTemplateName(), ((TemplateComponent) builtComponent));
        }

        // execute build logic
        TemplateComponent.buildTemplateComponent(((TemplateComponent) builtComponent), builderContext);
      }
    }

    {
      // Mirrors the first block for VcsHintCommandNoUser, passing the same change object, so both
      // children describe one change.
      Map<String, Object> __params__ = TemplateComponent.newParamsMap();

      // add templateParam binding
      __params__.put("change", ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));

      // build template component
      Object builtComponent;

      {
        // finds existing build template
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent != null) {  // checks if current build template is not null

          String templateName = "VcsHintCommandNoUser";
          // The lookup name matches the template name registered below, so reuse works only while
          // the two strings agree.
          Object tempBuilderContext = builderContext.getOldChildTemplateComponent(templateName);
          if (tempBuilderContext == null) {       //  if it doesn't exist, create it
            builtComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(currentTemplateComponent, templateName, __params__);

          } else {   // otherwise, simply sets parameters

            builtComponent = tempBuilderContext;
            ((TemplateComponent) builtComponent).setTemplateParameters(__params__);
          }

        } else {
          builtComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(null, null, null, __params__);
        }

        // sets component refName
        ((TemplateComponent) builtComponent).setRefName("VcsHintCommandNoUser");

        // appends to chilren list of the parent
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(((TemplateComponent) builtComponent).getTemplateName(), ((TemplateComponent) builtComponent));
        }

        // execute build logic
        TemplateComponent.buildTemplateComponent(((TemplateComponent) builtComponent), builderContext);
      }
    }

    // The comparison uses the null-tolerant helper, so a change with no noUserReason does not
    // throw. Any reason other than UPSOURCE_NO_USER leaves only the two child hints.
    if (eq_7fcdhm_a0a0c0a0a0a(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, NoUserReasonImpl.UPSOURCE_NO_USER.get())) {

      {
        // expression: No user information was provided by Upsource
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpsourceHintContent.No_user_information_was_provided_by_Upsource", builderContext);
      }
      {
        // builds current tag
        builderContext.appendIndent();
        // The line break is appended as raw markup between the two messages. Each message is
        // resolved by key from the "localizer" bean and written directly into builderContext.
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
      {
        // expression: The reason is that Upsource could not match user information it received from a VCS with any of it's user accounts.
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpsourceHintContent.The_reason_is_that_Upsource_could_not_match_user_information_it_received_from_a_VCS_with_any_of_it_s_user_accounts", builderContext);
      }
    }
  }

  /**
   * Builds the component tree for the same two children in the same order as renderTemplate,
   * without the conditional explanation. That text is plain content, not a component, so it needs
   * no tree node.
   */
  protected void doBuildComponentTree(Map<String, Object> __rootMap__, TBuilderContext builderContext) {
    {
      Map<String, Object> __params__ = TemplateComponent.newParamsMap();

      __params__.put("change", ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));


      // build template component
      Object builtComponent;

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

      // Unlike renderTemplate, the child is added to the current component only in this branch,
      // and the name is passed directly instead of through a local variable.
      if (currentTemplateComponent != null) {
        // finds existing build template
        Object tempBuilderContext = builderContext.getOldChildTemplateComponent("VcsHintCommon");

        if (tempBuilderContext != null) {
          builtComponent = tempBuilderContext;

          ((TemplateComponent) builtComponent).setTemplateParameters(__params__);

        } else {

          builtComponent = new VcsHintCommon_HtmlTemplateComponent(currentTemplateComponent, "VcsHintCommon", __params__);
        }

        // Adding the child before buildComponentTree makes it findable as an old child on the next
        // render.
        currentTemplateComponent.addChildTemplateComponent(((TemplateComponent) builtComponent).getTemplateName(), ((TemplateComponent) builtComponent));

      } else {

        builtComponent = new VcsHintCommon_HtmlTemplateComponent(__params__);
      }

      TemplateComponent.buildComponentTree(((TemplateComponent) builtComponent), builderContext);

    }

    {
      Map<String, Object> __params__ = TemplateComponent.newParamsMap();

      // The second child reads the same "change" parameter, so both children stay in step after a
      // rebuild.
      __params__.put("change", ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));


      // build template component
      Object builtComponent;

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

      if (currentTemplateComponent != null) {
        // finds existing build template
        Object tempBuilderContext = builderContext.getOldChildTemplateComponent("VcsHintCommandNoUser");

        if (tempBuilderContext != null) {
          builtComponent = tempBuilderContext;

          ((TemplateComponent) builtComponent).setTemplateParameters(__params__);

        } else {

          builtComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(currentTemplateComponent, "VcsHintCommandNoUser", __params__);
        }

        currentTemplateComponent.addChildTemplateComponent(((TemplateComponent) builtComponent).getTemplateName(), ((TemplateComponent) builtComponent));

      } else {

        builtComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(__params__);
      }

      // Recurses into the child so that its own subcomponents are also created or reused.
      TemplateComponent.buildComponentTree(((TemplateComponent) builtComponent), builderContext);

    }

  }

  /**
   * Null-safe equality: for example (null, null) gives true, (null, X) gives false, and for a
   * non-null first argument the result comes from its equals method.
   */
  private static boolean eq_7fcdhm_a0a0c0a0a0a(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
