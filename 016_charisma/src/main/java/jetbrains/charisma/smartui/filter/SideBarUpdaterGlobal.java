/*
 * Registers entity-event listeners once the application reports the unique-indexes-initialized
 * state, and turns changes to tags, saved queries and sharing settings into sidebar refresh
 * commands on Searches template components. Each handler picks one of two static refresh actions
 * and wraps it in a per-user filter: read access for tag and query events, or a change in group
 * visibility for sharing events. It then hands the result to the "sideBarUpdater" bean, which
 * applies it to the current template, to every template, or to both. The class keeps no instance
 * state, and the handlers share only the static actions and filter builders.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.FolderCounts;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateListener;
import jetbrains.youtrack.core.security.Operation;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Listens changes of app state, updates the global part of tag sidebar
 */
public class SideBarUpdaterGlobal implements ApplicationStateListener {
  /**
   * Tag refresh action: takes the child template registered as "tsb", queues its refresh as a
   * command response, then queues a start of the widget named by the "countIssuesTicker"
   * parameter, passing 5000 as the tick argument. The user argument is not read here; per-user
   * filtering happens in the wrappers.
   */
  private static final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> REFRESH_TAGS =
      new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
        public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
          Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("tsb"),
              HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("tsb")));
          Widget.addCommandResponseSafe(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])),
              HtmlTickComponent.start(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])).getWidgetId(), 5000));
        }
      };
  /**
   * Same as REFRESH_TAGS but re-renders the "sqsb" child, so saved-query events refresh the
   * saved-query sidebar instead of the tag sidebar, and still restart the count ticker.
   */
  private static final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> REFRESH_SAVED_QUERIES =
      new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
        public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
          Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("sqsb"),
              HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("sqsb")));
          Widget.addCommandResponseSafe(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])),
              HtmlTickComponent.start(template.getWidget(ParameterUtil.getParameterString("countIssuesTicker", new Object[0])).getWidgetId(), 5000));
        }
      };

  public SideBarUpdaterGlobal() {
  }

  /**
   * Every state other than UNIQUE_INDEXES_INITIALIZED returns at once, so the listeners below are
   * registered only on a call that carries that state.
   */
  public void changed(ApplicationState newState) {
    if (newState != ApplicationState.UNIQUE_INDEXES_INITIALIZED) {
      return;
    }
    // Sync handlers go through forCurrentTemplate and async handlers through forEachTemplate; each
    // handler wraps REFRESH_TAGS with a read-access check on the affected tag.
    EventsMultiplexerLegacy.getInstance().addListener("IssueTag", new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(whereHasAccess(REFRESH_TAGS, added));
      }

      @Override
      public void addedSync(Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(whereHasAccess(REFRESH_TAGS, added));
      }

      // Removal is handled only in the sync phase, so both the current template and every template
      // are refreshed here rather than splitting the work with an async handler.
      public void removedSyncAfterConstraints(Entity removed) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(whereHasAccess(REFRESH_TAGS, removed));
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(whereHasAccess(REFRESH_TAGS, removed));
      }

      @Override
      public void updatedAsync(Entity old, Entity cur) {
        // The check runs against the old entity, so an update that leaves "name" unchanged sends
        // no refresh.
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(whereHasAccess(REFRESH_TAGS, cur));
        }
      }

      public void updatedSync(Entity old, Entity cur) {
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(whereHasAccess(REFRESH_TAGS, cur));
        }
      }
    });
    // Mirrors the IssueTag listener with REFRESH_SAVED_QUERIES, keeping the same split between the
    // current template and every template.
    EventsMultiplexerLegacy.getInstance().addListener("SavedQuery", new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(whereHasAccess(REFRESH_SAVED_QUERIES, added));
      }

      @Override
      public void addedSync(Entity added) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(whereHasAccess(REFRESH_SAVED_QUERIES, added));
      }

      // Unlike the tag listener, a removed saved query goes only through forEachTemplate, with no
      // separate forCurrentTemplate call.
      public void removedSyncAfterConstraints(Entity removed) {
        ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(whereHasAccess(REFRESH_SAVED_QUERIES, removed));
      }

      @Override
      public void updatedAsync(Entity old, Entity cur) {
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(whereHasAccess(REFRESH_SAVED_QUERIES, cur));
        }
      }

      public void updatedSync(Entity old, Entity cur) {
        if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
          ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(whereHasAccess(REFRESH_SAVED_QUERIES, cur));
        }
      }
    });
    // Sharing settings point to their folder through the "watchFolder" link. The flags decide
    // which templates shared() refreshes, and a null previous or current setting marks an add or a
    // remove.
    EventsMultiplexerLegacy.getInstance().addListener("SharingSetting", new EntityAdapter<Entity>() {
      public void addedAsync(Entity added) {
        // Added asynchronously: there is no previous setting, and only every template is
        // refreshed.
        shared(AssociationSemantics.getToOne(added, "watchFolder"), null, added, false, true);
      }

      @Override
      public void addedSync(Entity added) {
        // Added synchronously: same entities as the async case, but only the current template is
        // refreshed.
        shared(AssociationSemantics.getToOne(added, "watchFolder"), null, added, true, false);
      }

      public void removedSyncAfterConstraints(Entity removed) {
        // Removal refreshes both the current template and every template, with the removed setting
        // as the previous side and null as the current side.
        shared(AssociationSemantics.getToOne(removed, "watchFolder"), removed, null, true, true);
      }

      @Override
      public void updatedAsync(Entity old, Entity cur) {
        // Reacts only when the setting's userGroup link changes.
        if (EntityOperations.hasChanges((TransientEntity) old, "userGroup")) {
          // Both old and current settings are passed, so whereSharingChanged can compare group
          // membership before and after the userGroup change.
          shared(AssociationSemantics.getToOne(cur, "watchFolder"), old, cur, false, true);
        }
      }

      public void updatedSync(Entity old, Entity cur) {
        if (EntityOperations.hasChanges((TransientEntity) old, "userGroup")) {
          shared(AssociationSemantics.getToOne(cur, "watchFolder"), old, cur, true, false);
        }
      }

      // Chooses the refresh action from the folder's type. A folder that is neither IssueTag nor
      // SavedQuery leaves process null, and nothing is sent. The current and every flags select
      // forCurrentTemplate, forEachTemplate or both, each with its own filtered wrapper.
      private void shared(Entity watchFolder, Entity prevSetting, Entity currSetting, boolean current, boolean every) {
        _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process = null;
        if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
          process = REFRESH_TAGS;
        } else if (DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
          process = REFRESH_SAVED_QUERIES;
        }
        if (process != null) {
          if (current) {
            ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forCurrentTemplate(whereSharingChanged(process, watchFolder, prevSetting, currSetting));
          }
          if (every) {
            ((SideBarUpdater) ServiceLocator.getBean("sideBarUpdater")).forEachTemplate(whereSharingChanged(process, watchFolder, prevSetting, currSetting));
          }
        }
      }
    });
  }

  /**
   * Wraps an action so it runs for a template's user only when the folder is removed or that user
   * may READ it. For example, a tag the user cannot read is added, so that user's sidebar gets no
   * refresh.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> whereHasAccess(final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process, final Entity watchFolder) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
        // A removed folder skips the access check, so removal events reach every template this
        // wrapper is applied to.
        if (EntityOperations.isRemoved(watchFolder) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isFolderAccessible(Operation.READ, user, watchFolder)) {
          process.invoke(template, user);
        }
      }
    };
  }

  /**
   * Wraps an action so it runs only for users whose visibility of the folder changed through
   * sharing.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> whereSharingChanged(final _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process, final Entity watchFolder, final Entity prev, final Entity curr) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
        // While the folder exists, its owner is skipped. Once it is removed, the owner is checked
        // like any other user.
        if (EntityOperations.isRemoved(watchFolder) ||
            !EntityOperations.equals(user, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder))) {
          // Visibility is membership in the setting's userGroup, and a null setting counts as not
          // visible. Example: an add has prev null and curr with group G. A member of G gets false
          // then true and is refreshed; a non-member gets false both times and is skipped.
          boolean wasVisible = !(EntityOperations.equals(prev, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(prev, "userGroup"), user);
          boolean isVisible = !(EntityOperations.equals(curr, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(curr, "userGroup"), user);
          if (wasVisible != isVisible) {
            process.invoke(template, user);
          }
        }
      }
    };
  }

  /**
   * Builds an action that recomputes one tag's count through the template's FolderCounts and sends
   * a script that writes the result into the page.
   */
  private static _FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> updateCount(final Entity tag) {
    return new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
      public void invoke(final Searches_HtmlTemplateComponent template, Entity user) {
        final FolderCounts wfCounts = Searches_HtmlTemplateComponent.get$Counts(template);
        // The count string is taken before executeCommand runs on the same FolderCounts.
        final String counts = wfCounts.count(tag);
        wfCounts.executeCommand();
        // The eval response carries a script of the form $("#" + "<id>").text("<counts>"), built
        // with ContentBuilder for this template.
        template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // Declares the jQuery script dependency so that $ exists when the eval response runs.
            LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"jetbrains.mps.webr.jquery.jquery"}));
            builderContext.appendIndent();
            builderContext.append("$(\"#\" + \"");
            // The element id comes from the "ic" parameter applied to the tag, so it targets that
            // tag's count element.
            builderContext.append(ParameterUtil.getParameterString("ic", new Object[]{tag}));
            builderContext.append("\").text(\"");
            // The count text goes through JsStringUtil.stringLiteral before it is placed inside
            // the JavaScript string.
            builderContext.append(JsStringUtil.stringLiteral(counts));
            builderContext.append("\");");
            builderContext.appendNewLine();
          }
        }, false, template)));
      }
    };
  }
}
