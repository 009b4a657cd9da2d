/*
 * Renders a page that lists an issue's image attachments. The issue arrives as the issue template
 * parameter, converted from the issue action parameter when an action controller is present.
 * onEnter computes the images that renderTemplate walks, so onEnter has to run first.
 * fillLayoutParameters supplies the localized page title, and doHasAccess gates the page. Each
 * image is emitted as a caption line, an img tag pointing at the file URL, and separators; an
 * empty result yields a single nothing block with a localized message.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueImageAttachments_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the visible image attachments of the issue, sorted; it is set in onEnter and read by
   * renderTemplate.
   */
  private Iterable<Entity> images;

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, templateComponent, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateComponent templateComponent, String templateName) {
    super(null, templateComponent, templateName);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, templateComponent, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueImageAttachments", templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent() {
    super(null, null, "IssueImageAttachments");
  }

  /**
   * The title message receives the builder context, the issue id and the application name, with
   * the last two HTML-escaped. The issue is read from the builder context's current template
   * component, not from this component's own parameters.
   */
  public void fillLayoutParameters(Map<String, Object> params, TBuilderContext builderContext) {
    MapSequence.fromMap(params).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(("IssueImageAttachments." + "{issue}_image_attachments_|_{YouTrack}"), new Object[]{builderContext, HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  /**
   * Access rests on Permission.READ_ISSUE, checked for the current user through
   * UserImpl.hasPermission.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.READ_ISSUE, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
  }

  protected void onEnter() {
    // Attachments are first filtered by IssueAttachmentImpl.applyPermissions and then narrowed to
    // those PersistentFileImpl reports as images. The result is wrapped back into an
    // IssueAttachment query sorted on the created property.
    Iterable<Entity> allowed = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue")));
    images = QueryOperations.query(Sequence.fromIterable(allowed).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(it, "PersistentFile")).isImage(it);
      }
    }), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  protected void renderTemplate(Map<String, Object> root, final TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(images))) {
      // For each image, the output is a div holding the localized name-and-size message, then an
      // img, an hr and a br, each on its own indented line.
      for (final Entity image : images) {
        builderContext.appendIndent();
        builderContext.append("<div>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent(("IssueImageAttachments." + "{image_name}_{size}"), builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<strong>");
            // The image passes through small callbacks that just return it, once to find its
            // PersistentFileImpl and once as the argument to getName.
            builderContext.append(HtmlStringUtil.html(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(new _FunctionTypes._return_P0_E0<Entity>() {
              public Entity invoke() {
                return image;
              }
            }.invoke(), "PersistentFile")).getName(new _FunctionTypes._return_P0_E0<Entity>() {
              public Entity invoke() {
                return image;
              }
            }.invoke())));
            builderContext.append("</strong>");
          }
        }, HtmlStringUtil.html(MaintenanceUtil.formatFileSize((Long) PrimitiveAssociationSemantics.get(image, "size", Long.class, null)))});
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The src is the file's persistent URL from UrlUtil, escaped for the attribute, and the
        // alt text below is the escaped file name.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(image, null, null, true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(image, "PersistentFile")).getName(image)));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<hr/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
    } else {
      // In the empty case, a div with class nothing wraps an h3 holding the localized no-image
      // message. The indent is raised for the inner line and restored afterwards.
      builderContext.appendIndent();
      builderContext.append("<" + "div");
      builderContext.append(" class=\"nothing\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<" + "h3");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent(("IssueImageAttachments." + "Issue_has_no_image_attachments"), builderContext, new Object[]{});
      builderContext.append("</" + "h3");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</" + "div");
      builderContext.append(">");
      builderContext.appendNewLine();
    }
  }

  /**
   * With an action controller, issue is rebuilt from the issue action parameter string by the
   * typeConvertManager bean; without one, the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> root = TemplateComponent.newParamsMap();
      MapSequence.fromMap(root).put("issue", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issue"), Entity.class.getName()));
      return root;
    }
    return super.initTemplateParameters();
  }
}
