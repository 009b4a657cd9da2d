/*
 * Serves a CSV export of prefix-tree statistics under the "prefixtreestatistics" action factory,
 * whose only action is "export". The export reads the prefix trees through a callback and walks
 * each traversable tree in the garden. Each path that holds values becomes a row of tree name,
 * quoted path and value count. Rows are written straight to the writer that CsvResponseBuilder
 * supplies for "prefixTree.csv". Only users holding ADMIN_READ_APP may run the export.
 */
package jetbrains.charisma.maintenance;

import java.io.PrintWriter;
import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.TraversablePrefixIterable;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.IPrefixTreesData;
import jetbrains.youtrack.core.security.Permission;

import webr.framework.runtime.response.ResponseAction;

public class PrefixTreeStatistics_Controller extends ActionFactory {
  public PrefixTreeStatistics_Controller() {
    super("prefixtreestatistics");
  }

  /**
   * The action name is matched case-insensitively, so "Export" also works. Any other name yields
   * null.
   */
  public ActionController createAction(String actionName, String windowId) {
    if ("export".equalsIgnoreCase(actionName)) {
      return new PrefixTreeStatistics_Controller.ExportAction(windowId, this);
    }
    return null;
  }

  public static class ExportAction extends SimpleActionController {
    public ExportAction(String windowId, ActionFactory actionFactory) {
      super("export", windowId, actionFactory);
    }

    protected ResponseAction processSimpleAction() {
      return new CsvResponseBuilder().fileName("prefixTree.csv").build(new _FunctionTypes._void_P1_E0<PrintWriter>() {
        public void invoke(final PrintWriter pw) {
          ((IPrefixTrees) ServiceLocator.getBean("prefixTrees")).read(new _FunctionTypes._return_P1_E0<Integer, IPrefixTreesData>() {
            // Runs with the trees' data handed in by read. The integer returned is not used by any
            // code shown here.
            public Integer invoke(IPrefixTreesData data) {
              Map<String, PrefixIterable> prefixGarden = data.getPrefixGarden();
              for (final String treeName : SetSequence.fromSet(MapSequence.fromMap(prefixGarden).keySet())) {
                PrefixIterable prefixIterable = MapSequence.fromMap(prefixGarden).get(treeName);
                // A tree that is not a TraversablePrefixIterable is skipped and writes no rows.
                if (prefixIterable instanceof TraversablePrefixIterable) {
                  TraversablePrefixIterable traversablePrefixIterable = (TraversablePrefixIterable) prefixIterable;
                  traversablePrefixIterable.traverse(new _FunctionTypes._void_P2_E0<CharSequence, Iterable<Object>>() {
                    public void invoke(CharSequence path, Iterable<Object> values) {
                      // Paths with no values, such as inner nodes, are left out. For example, tree
                      // "project" with path a"b holding 3 values writes project,"a""b",3 followed
                      // by CRLF.
                      int s = Sequence.fromIterable(values).count();
                      if (s > 0) {
                        pw.append(treeName).append(',');
                        StatisticsExportUtil.appendQuoted(pw, path.toString()).append(',');
                        pw.append(String.valueOf(s)).append("\r\n");
                        // PrintWriter never throws on I/O, so checkError (which also flushes) is
                        // the only way to notice a failed write. The localized exception then
                        // stops the traversal.
                        if (pw.checkError()) {
                          throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrefixTreeStatistics_Controller.Can_t_flush", new Object[0]));
                        }
                      }
                    }
                  });
                }
              }
              return 1;
            }
          });
        }
      });
    }

    /**
     * The current user is looked up twice and serves as both the permission holder and the
     * argument to hasPermission.
     */
    public boolean hasAccess() {
      return ((UserImpl) DnqUtils.getPersistentClassInstance(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), "User")).hasPermission(Permission.ADMIN_READ_APP, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
  }
}
