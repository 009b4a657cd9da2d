/*
 * Renders an issue's voters as HTML, with one IssueVoter child component per voter in
 * UserPresentation.sort order. When the issue is a duplicate root, it adds a headed section of
 * users who voted on its duplicates. getDuplicateVoters computes that second list lazily, caching
 * it in duplicateVoters along with the voteFor map that gives each such user's issue, and the
 * before-render handler clears the cache. renderTemplate emits the markup and children, while
 * doBuildComponentTree walks the same two loops to rebuild only the child tree.
 * allowRegularUiUpdate picks dropdown-list classes or the column-3 layout and is passed on to
 * every child.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueVotersList_HtmlTemplateComponent extends TemplateComponent {

  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVotersList", templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent() {
    super(null, null, "IssueVotersList");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Clearing the cache before each render makes getDuplicateVoters query again, so votes
        // added or removed since the previous render are reflected instead of a stale list.
        IssueVotersList_HtmlTemplateComponent.this.duplicateVoters = null;
      }
    };
  }

  /**
   * Same default as in IssueVoter: a missing allowRegularUiUpdate becomes false, because
   * renderTemplate unboxes it in several casts and a null would throw.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  protected void renderTemplate(Map<String, Object> $ctx_map, TBuilderContext builderContext) {
    // The element id comes from the full labeled input name of votersList and is registered as
    // this component's refresh element id. tryRenderHidden receives the same id, and when it
    // returns true the rest of the markup is skipped.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersList")});
    setRefreshElementId(id);
    if (tryRenderHidden($ctx_map, builderContext, id)) {
      return;
    }
    { 
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute carries the reference path for votersList. addTemplateParamAttributes
      // then appends further attributes from the builder context onto the same opening tag.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("votersList"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId gets the same arguments used to compute the id above, and its result is
      // HTML-escaped before it goes into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersList")})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // The outer class is fsi__sidebar-dropdown__list in regular-update mode; otherwise the class
      // attribute is written empty.
      builderContext.append(((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") ? "fsi__sidebar-dropdown__list" : ""));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
       builderContext.appendIndent();
       builderContext.append("<div");
       // Only the default layout gives the column-3 class to the container of direct voters.
       if (!((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append(" class=\"column-3\"");
       }
       builderContext.append(">");
        // Direct voters come from the issue's voters association, sorted by UserPresentation.sort,
        // and each one gets its own IssueVoter child rendered in place.
        for (Iterator iterator0 = UserPresentation.sort(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")).iterator(); iterator0.hasNext(); ) {
          Entity user = (Entity)iterator0.next();
          builderContext.appendIndent();
          // Each child receives the voter, this list's issue and the same allowRegularUiUpdate
          // flag, so its layout matches the surrounding container.
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("user", user);
          childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent childTemplateComponent0 = null;
          TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent0 != null) {
            String childTemplateName0 = "IssueVoter";
            // When the builder context returns a previously built child under the name IssueVoter,
            // that child is reused with the new parameters. Only when none comes back is a new
            // component created, with this component as its parent.
            childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateName0);
            if (childTemplateComponent0 == null) {
              childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName0, childTemplateParameters);
            } else {
              childTemplateComponent0.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current template component there is no parent to attach to, so a detached
            // IssueVoter is created with null controller, parent and name.
            childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // Every child is labeled IssueVoter and, when there is a current component, registered
          // under its template name before it is built.
          childTemplateComponent0.setRefName("IssueVoter");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), childTemplateComponent0);
          }
          // buildTemplateComponent renders the child into the same builderContext, so its HTML
          // lands between the surrounding indent and newline.
          TemplateComponent.buildTemplateComponent(childTemplateComponent0, builderContext);
          builderContext.appendNewLine();
        }
       builderContext.append("</div>");
       builderContext.appendNewLine();
      // The duplicate section is emitted only when getDuplicateVoters returns a non-empty
      // sequence. The first call after the before-render reset is also what fills voteFor, which
      // the loop below reads directly.
      if (!(QueryOperations.isEmpty(((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters()))) {
       builderContext.appendIndent();
       // The heading class depends on the mode: regular-update writes
       // fsi__sidebar-dropdown__list__title followed by a space, and the default layout writes a
       // space followed by watchers-role.
       builderContext.append("<div class=\"");
       if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
        builderContext.append("fsi__sidebar-dropdown__list__title");
       }
       builderContext.append(" ");
       if (!((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append("watchers-role");
       }
       builderContext.append("\">");
       ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueVotersList.Voters_for_duplicated_issues", builderContext, new Object[]{
         
       });
       builderContext.append("</div>");
       builderContext.appendNewLine();
       builderContext.appendIndent();
       builderContext.append("<div");
       // Like the direct-voter container, this one gets column-3 only in the default layout, but
       // unlike it, it indents its children.
       if (!((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
        builderContext.append(" class=\"column-3\"");
       }
       builderContext.append(">");
       builderContext.appendNewLine();
       builderContext.increaseIndent();
        // Duplicate voters are sorted the same way. Each child's issue is the entry voteFor holds
        // for that user rather than this list's issue, so the child's title names that issue.
        for (Entity user : UserPresentation.sort(((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters())) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("user", user);
          childTemplateParameters.put("issue", MapSequence.fromMap(voteFor).get(user));
          childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
          TemplateComponent childTemplateComponent0 = null;
          TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent0 != null) {
            String childTemplateName0 = "IssueVoter";
            childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateName0);
            if (childTemplateComponent0 == null) {
              childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName0, childTemplateParameters);
            } else {
              childTemplateComponent0.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent0.setRefName("IssueVoter");
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), childTemplateComponent0);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent0, builderContext);
          builderContext.appendNewLine();
        }
       builderContext.decreaseIndent();
       builderContext.appendIndent();
       builderContext.append("</div>");
       builderContext.appendNewLine();
      }
      // The no-voters message appears only in regular-update mode, and only when both the direct
      // voters and the duplicate voters are empty. In the default layout, an issue with no voters
      // yields an empty column-3 container.
      if ((boolean)(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate") && QueryOperations.isEmpty(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters")) && QueryOperations.isEmpty(((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters())) {
       builderContext.appendIndent();
       builderContext.append("<span class=\"fsi__sidebar-dropdown__list__i\">");
       ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueVotersList.Issue_has_no_voters", builderContext, new Object[]{
        
       });
       builderContext.append("</span>");
       builderContext.appendNewLine();
      }
      // Restores the indentation raised after the outer opening tag, so the closing div lines up
      // with it.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    
  }

  /**
   * Mirrors the two loops of renderTemplate, creating or reusing the same IssueVoter children with
   * the same parameters but writing no HTML. buildComponentTree then recurses into each child.
   */
  protected void doBuildComponentTree(Map<String, Object> $ctx_map, TBuilderContext builderContext) {
    for (Entity user : UserPresentation.sort(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters"))) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("user", user);
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
      TemplateComponent childTemplateComponent0 = null;
      TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent0 != null) {
        String childTemplateName0 = "IssueVoter";
        childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateName0);
        // Here reuse and registration share one branch: an old child gets fresh parameters,
        // otherwise a new one is created under this component, and either way it is added as a
        // child.
        if (childTemplateComponent0 != null) {
          childTemplateComponent0.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName0, childTemplateParameters);
        }
        currentTemplateComponent0.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), childTemplateComponent0);
      } else {
        // With no current component the one-argument constructor is used, which names the child
        // IssueVoter but gives it no parent.
        childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent0, builderContext);
    }
    // getDuplicateVoters is called here too, so this pass computes the cache and voteFor itself if
    // no render has done so since the last reset.
    if (!(QueryOperations.isEmpty(((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters()))) {
      for (Entity user : UserPresentation.sort(((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters())) {
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("user", user);
        childTemplateParameters.put("issue", MapSequence.fromMap(voteFor).get(user));
        childTemplateParameters.put("allowRegularUiUpdate", ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")));
        TemplateComponent childTemplateComponent0 = null;
        TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent0 != null) {
          String childTemplateName0 = "IssueVoter";
          childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateName0);
          if (childTemplateComponent0 != null) {
            childTemplateComponent0.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName0, childTemplateParameters);
          }
          currentTemplateComponent0.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), childTemplateComponent0);
        } else {
          childTemplateComponent0 = new IssueVoter_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent0, builderContext);
      }
    }
  }

  
  /**
   * Cached duplicate voters for the current render. Null means either not yet computed or the
   * issue is not a duplicate root.
   */
  private Iterable<Entity> duplicateVoters;

  /**
   * Read with a user as the key to get the issue passed to that user's IssueVoter child. It is
   * created and handed to getAllVoters only inside getDuplicateVoters, so lookups depend on that
   * method having run first.
   */
  private Map<Entity, Entity> voteFor;

  public Iterable<Entity> getDuplicateVoters() {
    // Recomputes only while the cache is null and the issue is a duplicate root. For any other
    // issue the result stays null, and the root check repeats on every call.
    if ((duplicateVoters == null && ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).isDuplicateRoot(((Entity)getTemplateParameters().get("issue"))))) {
      // A fresh map is created on each recomputation, so entries from a previous computation don't
      // carry over.
      voteFor = MapSequence.fromMap(new HashMap<Entity, Entity>());
      final Entity currentUser = ((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get();
      // getAllVoters receives voteFor along with the issue. Its result, minus the issue's own
      // voters and with null entries dropped, leaves the voters who are not direct voters of this
      // issue.
      duplicateVoters = Sequence.fromIterable(QueryOperations.exclude(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getAllVoters(voteFor, ((Entity)getTemplateParameters().get("issue"))), AssociationSemantics.getToMany((Entity)getTemplateParameters().get("issue"), "voters"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null));
        }
      });
      // When the current user voted for this issue directly, they are filtered out of the
      // duplicate list as well.
      boolean voteForThisIssue = QueryOperations.contains(AssociationSemantics.getToMany((Entity)getTemplateParameters().get("issue"), "voters"), currentUser);
      if (voteForThisIssue) {
        duplicateVoters = Sequence.fromIterable(duplicateVoters).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, currentUser));
          }
        });
      }
      // Materializing into a list means the later isEmpty checks, sorts and loops reuse these
      // elements instead of re-evaluating the chained where filters.
      duplicateVoters = Sequence.fromIterable(duplicateVoters).toListSequence();
    }
    return duplicateVoters;
  }

  
}
