/*
 * Serves a CSV export of saved searches under the "savedsearchesstatistics" action factory, whose
 * only action is "export". The export writes one row per SavedQuery with a non-null watchRules
 * link. Each row holds the quoted name, the quoted query text, the quoted owner login and the
 * number of watch rules. The rows go to "savedSearches.csv" inside a transient session, which is
 * committed or aborted only if this export opened it. Access requires ADMIN_READ_APP for the
 * current user.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.PrintWriter;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.runtime.response.ResponseAction;

public class SavedSearchesStatistics_Controller extends ActionFactory {
  public SavedSearchesStatistics_Controller() {
    super("savedsearchesstatistics");
  }

  /**
   * The name is matched case-insensitively, and unknown names return null.
   */
  public ActionController createAction(String actionName, String windowId) {
    if ("export".equalsIgnoreCase(actionName)) {
      return new SavedSearchesStatistics_Controller.ExportAction(windowId, this);
    }
    return null;
  }

  public static class ExportAction extends SimpleActionController {
    public ExportAction(String windowId, ActionFactory actionFactory) {
      super("export", windowId, actionFactory);
    }

    protected ResponseAction processSimpleAction() {
      return new CsvResponseBuilder().fileName("savedSearches.csv").build(new _FunctionTypes._void_P1_E0<PrintWriter>() {
        public void invoke(final PrintWriter pw) {
          // Records whether a session already existed. If it did, that session belongs to the
          // caller and must be left open.
          boolean startedSession = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession session = DnqUtils.beginTransientSession();
          // Stays true unless the loop finishes, so any exception, including a failed write, leads
          // to an abort.
          boolean failed = true;
          try {
            // Only saved queries whose watchRules link is non-null are exported. Queries that
            // nobody watches produce no row.
            for (Entity savedQuery : Sequence.fromIterable(QueryOperations.query(null, "SavedQuery", new LinkNotNull("watchRules")))) {
              // A missing name falls back to the issue folder's null-name value.
              StatisticsExportUtil.appendQuoted(pw, (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName())).append(',');
              StatisticsExportUtil.appendQuoted(pw, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery)).append(',');
              // A query without an owner is written with the login "<no user>".
              StatisticsExportUtil.appendQuoted(pw, (String) PrimitiveAssociationSemantics.get(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getOwner(savedQuery), "login", String.class, "<no user>")).append(',');
              // A row looks like "Bugs","#Unresolved","admin",2 followed by CRLF, where 2 is the
              // size of the watchRules link.
              pw.append(String.valueOf(AssociationSemantics.getToManySize(savedQuery, "watchRules"))).append("\r\n");
              // checkError flushes and reveals write failures that PrintWriter would otherwise
              // hide. Throwing here leaves failed true.
              if (pw.checkError()) {
                throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedSearchesStatistics_Controller.Can_t_flush", new Object[0]));
              }
            }
            failed = false;
          } finally {
            // Sessions that were already open on entry are not committed or aborted here.
            if (startedSession && session.isOpened()) {
              if (failed) {
                session.abort();
              } else {
                session.commit();
              }
            }
          }
        }
      });
    }

    public boolean hasAccess() {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
  }
}
