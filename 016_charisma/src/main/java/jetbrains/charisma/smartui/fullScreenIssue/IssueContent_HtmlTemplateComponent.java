/*
 * Renders the full-screen issue body as one div holding two child components, an
 * IssueContainer_HtmlTemplateComponent registered as "icr" and an IssueTabs_HtmlTemplateComponent
 * registered as "it". Each child gets part of this component's own template parameters plus
 * callbacks built here. The callbacks let a change in one child refresh the other: for example, an
 * attachment change reported by the "icr" child refreshes the comments under "it", and the
 * reverse. Every callback looks up its target children by name when it is invoked, not when it is
 * created, so it reaches whatever child objects exist after the latest rebuild. onEnter must run
 * before rendering so that "allowRegularUiUpdate" has a value to pass on to both children.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor passes straight to TemplateComponent; when a parent is given the action
   * controller is null, and the reverse.
   */
  public IssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "IssueContent" with no controller or parent; the factory's
   * no-argument create relies on this.
   */
  public IssueContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueContent", templateParameters);
  }

  public IssueContent_HtmlTemplateComponent() {
    super(null, null, "IssueContent");
  }


  /**
   * The event source is found by walking down from this component: child "icr", then its child
   * "ap", then the child whose name is the "ua" parameter string derived from the "issue" entity.
   * The handler is keyed on that source's "deleteFile" widget click event name.
   */
  protected void initEventHandlers() {

    // refresh the history tab when a file is deleted from the attachment panel
    TemplateComponent deleteFileSource = FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "icr"), "ap"), ParameterUtil.<String>getParameterString("ua", ((Entity) getTemplateParameters().get("issue"))));
    addEventHandler(new TemplateEventHandler(deleteFileSource.getWidget("deleteFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Child "h" of "it" is resolved at click time, so a tabs component rebuilt since
        // registration is still reached.
        TemplateComponent history = getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("it")).get("h");
        // If "it" has no child "h" at that moment, the click causes no refresh.
        if (history != null) {
          Widget.addCommandResponseSafe(history, HtmlTemplate.refresh(history));
        }
      }
    }));
  }

  protected void onEnter() {
    // Only a missing (null) value is replaced, so an explicit true or false from the caller is
    // kept and forwarded to both children as a Boolean.
    if ((getTemplateParameters().get("allowRegularUiUpdate") == null)) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter, falling back to the full labeled input name of "fsi".
    // Registering it as the refresh element id lets a later refresh target this div.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fsi"));
    setRefreshElementId(id);
    // If tryRenderHidden reports that it handled the output, neither the div nor its children are
    // emitted by this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the ref path of "fsi", separate from the id attribute.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fsi"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId gets the same fallback as above, and the result is HTML-escaped before it goes into
    // the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fsi"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The parameters for "icr" forward issue, onEditFinish, permittedLinkedIssues,
      // refreshProperties and allowRegularUiUpdate unchanged. They add three callbacks bound to
      // this component: voteChanged, refreshCommentsAttachments as attachmentUpdated, and
      // attachmentDeletedInTopPanel as attachmentDeleted.
      Map<String, Object> templateParameters = newParamsMap();
      templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      templateParameters.put("onEditFinish", ((_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish")));
      templateParameters.put("permittedLinkedIssues", ((IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
      // The cast assumes the builder's current component is this class, and it fails with a
      // ClassCastException otherwise.
      templateParameters.put("voteChanged", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      templateParameters.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAttachments());
      templateParameters.put("refreshProperties", ((_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties")));
      templateParameters.put("attachmentDeleted", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachmentDeletedInTopPanel());
      templateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));

      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String childComponentName = "icr";
        // A child already built under "icr" is reused and only given the new parameters, so its
        // state survives a re-render; a new one is made only the first time.
        TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
        if (oldChildTemplateComponent == null) {
          component = new IssueContainer_HtmlTemplateComponent(parentTemplateComponent, childComponentName, templateParameters);
        } else {
          component = oldChildTemplateComponent;
          component.setTemplateParameters(templateParameters);
        }
      } else {
        // Without a current component the child is built detached, with no controller, parent or
        // name.
        component = new IssueContainer_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      // The ref name "icr" is set in both branches. A newly made child is also registered under
      // its template name "icr", which is the key the callbacks use.
      component.setRefName("icr");

      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      if (parent != null) {
        parent.addChildTemplateComponent(component.getTemplateName(), component);
      }
      // The child is built here, before the closing tag is appended, so its markup lands inside
      // this div.
      buildTemplateComponent(component, builderContext);
    }
    {
      // The parameters for "it" get the crossed callbacks: refreshIssueAttachments as
      // attachmentUpdated and attachmentDeletedInComment as attachmentDeleted. A change reported
      // by the tabs therefore refreshes the attachment panel under "icr". It also gets replyTo,
      // filterData and attachmentActions, which "icr" does not.
      Map<String, Object> templateParameters = newParamsMap();
      templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      templateParameters.put("permittedLinkedIssues", ((IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
      templateParameters.put("replyTo", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
      templateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      templateParameters.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      templateParameters.put("attachmentDeleted", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachmentDeletedInComment());
      templateParameters.put("attachmentActions", ((TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions")));
      templateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));

      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String childComponentName = "it";
        TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
        if (oldChildTemplateComponent == null) {
          component = new IssueTabs_HtmlTemplateComponent(parentTemplateComponent, childComponentName, templateParameters);
        } else {
          component = oldChildTemplateComponent;
          component.setTemplateParameters(templateParameters);
        }
      } else {
        component = new IssueTabs_HtmlTemplateComponent(null, null, null, templateParameters);
      }
      component.setRefName("it");

      TemplateComponent parent = builderContext.getCurrentTemplateComponent();
      if (parent != null) {
        parent.addChildTemplateComponent(component.getTemplateName(), component);
      }
      buildTemplateComponent(component, builderContext);
    }
    // The indent is reduced before the closing tag so that the tag lines up with the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same two children with the same parameter maps as renderTemplate but emits no
   * markup. A parameter added to one method must be added to the other, or the tree and the
   * rendered output will hand the children different inputs.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> templateParameters = newParamsMap();
      templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      templateParameters.put("onEditFinish", ((_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onEditFinish")));
      templateParameters.put("permittedLinkedIssues", ((IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
      templateParameters.put("voteChanged", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());
      templateParameters.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshCommentsAttachments());
      templateParameters.put("refreshProperties", ((_FunctionTypes._void_P1_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshProperties")));
      templateParameters.put("attachmentDeleted", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachmentDeletedInTopPanel());
      templateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));

      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String childComponentName = "icr";
        TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
        // The reuse rule is the same as in renderTemplate: an existing "icr" child keeps its
        // identity and only receives fresh parameters.
        if (oldChildTemplateComponent != null) {
          component = oldChildTemplateComponent;
          component.setTemplateParameters(templateParameters);
        } else {
          component = new IssueContainer_HtmlTemplateComponent(parentTemplateComponent, childComponentName, templateParameters);
        }
        // Registration under the parent happens only in this branch; a detached child from the
        // else branch is built but attached to nothing.
        parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new IssueContainer_HtmlTemplateComponent(templateParameters);
      }

      // The child's own subtree is built recursively before the "it" block runs, so "icr" is
      // always registered first.
      buildComponentTree(component, builderContext);
    }
    {
      Map<String, Object> templateParameters = newParamsMap();
      templateParameters.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      templateParameters.put("permittedLinkedIssues", ((IssuesView) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues")));
      templateParameters.put("replyTo", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo")));
      templateParameters.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      templateParameters.put("attachmentUpdated", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshIssueAttachments());
      templateParameters.put("attachmentDeleted", ((IssueContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachmentDeletedInComment());
      templateParameters.put("attachmentActions", ((TemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions")));
      templateParameters.put("allowRegularUiUpdate", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));

      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent component;
      if (parentTemplateComponent != null) {
        String childComponentName = "it";
        TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childComponentName);
        if (oldChildTemplateComponent != null) {
          component = oldChildTemplateComponent;
          component.setTemplateParameters(templateParameters);
        } else {
          component = new IssueTabs_HtmlTemplateComponent(parentTemplateComponent, childComponentName, templateParameters);
        }
        parentTemplateComponent.addChildTemplateComponent(component.getTemplateName(), component);
      } else {
        component = new IssueTabs_HtmlTemplateComponent(templateParameters);
      }

      buildComponentTree(component, builderContext);
    }
  }


  /**
   * The returned callback, passed to "icr" as voteChanged, resolves "icr" and then its child "w"
   * when invoked, and queues a refresh of that Watches component as a command response.
   */
  private _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((Watches_HtmlTemplateComponent) getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr")).get("w")), HtmlTemplate.refresh(((Watches_HtmlTemplateComponent) getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr")).get("w"))));
      }
    };
  }

  /**
   * This callback is passed to "it" as attachmentUpdated. It ignores its Entity argument and
   * refreshes the attachment panel "ap" found under "icr".
   */
  private _FunctionTypes._void_P1_E0<? super Entity> refreshIssueAttachments() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity _p0) {
        Widget.addCommandResponseSafe(((AttachmentPanel_HtmlTemplateComponent) getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr")).get("ap")), HtmlTemplate.refresh(((AttachmentPanel_HtmlTemplateComponent) getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr")).get("ap"))));
      }
    };
  }

  /**
   * This callback is passed to "icr" as attachmentUpdated. It first queues a refresh of the whole
   * "icr" child, then hands the entity to the comments component "c" under "it" so that those
   * comments refresh too. It returns true in every case.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> refreshCommentsAttachments() {
    return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      public Boolean invoke(Entity _p0) {
        Widget.addCommandResponseSafe(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr"), HtmlTemplate.refresh(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr")));
        ((Comments_HtmlTemplateComponent) getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("it")).get("c")).refreshCommentsWithAttachment(_p0);
        return true;
      }
    };
  }

  /**
   * This callback is passed to "it". It refreshes "ap" under "icr" through a null-checked helper,
   * so if "icr" has no "ap" child the deletion is simply not reflected.
   */
  public _FunctionTypes._void_P0_E0 attachmentDeletedInComment() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueContent_HtmlTemplateComponent.check_5aa1yy_a0a0a0d(((AttachmentPanel_HtmlTemplateComponent) getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("icr")).get("ap")));
      }
    };
  }

  /**
   * This callback is passed to "icr". It refreshes the comments component "c" under "it" through a
   * null-checked helper, so a missing "c" is skipped.
   */
  public _FunctionTypes._void_P0_E0 attachmentDeletedInTopPanel() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueContent_HtmlTemplateComponent.check_5aa1yy_a0a0a0e(((Comments_HtmlTemplateComponent) getChildrenTemplateComponents(getChildrenTemplateComponents(IssueContent_HtmlTemplateComponent.this).get("it")).get("c")));
      }
    };
  }

  private static void check_5aa1yy_a0a0a0d(AttachmentPanel_HtmlTemplateComponent checkedDotOperand) {
    // A refresh is queued only for a component that exists; null means there is nothing to update.
    if (null != checkedDotOperand) {
      Widget.addCommandResponseSafe(checkedDotOperand, HtmlTemplate.refresh(checkedDotOperand));
    }
  }

  private static void check_5aa1yy_a0a0a0e(Comments_HtmlTemplateComponent checkedDotOperand) {
    if (null != checkedDotOperand) {
      // This helper follows the same rule for the comments component: a null argument queues
      // nothing.
      Widget.addCommandResponseSafe(checkedDotOperand, HtmlTemplate.refresh(checkedDotOperand));
    }
  }
}
