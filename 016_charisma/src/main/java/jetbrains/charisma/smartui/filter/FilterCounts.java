/*
 * Caches a rough issue count for each sidebar filter and refreshes those counts incrementally.
 * getCount fills the cache lazily, while update recomputes the cached entries within a time budget
 * and pushes changed numbers to the template as script updates. Both work under the instance
 * monitor, and a separate flag keeps a second update from starting while one is running.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterCounts {

  protected static Log log = LogFactory.getLog(FilterCounts.class);

  /**
   * A value of -1 marks a count that could not be computed; update retries such entries first.
   */
  private Map<FilterParam, Integer> filterToCount = new HashMap<FilterParam, Integer>();

  private volatile boolean isCounting = false;

  private final Object countingLock = new Object();

  /**
   * Test and set happen under one lock so only one caller wins; update resets the flag in its
   * finally block, so an exception cannot leave counting blocked.
   */
  private boolean tryStartCounting() {
    synchronized (countingLock) {
      if (isCounting) {
        return false;
      }
      isCounting = true;
      return true;
    }
  }

  public int getCount(FilterParam p) {
    synchronized (this) {
      Integer oldCount = filterToCount.get(p);
      if (oldCount != null) {
        return oldCount;
      }
      // The first result is stored even when it is -1, so later calls return it until update
      // replaces it.
      Integer newCount = QueryOperations.roughCount(p.getIntersectedIssues());
      filterToCount.put(p, newCount);
      return newCount;
    }
  }

  public boolean update(FiltersSideBar_HtmlTemplateComponent tpl) {
    if (tryStartCounting()) {
      try {
        long start = System.currentTimeMillis();
        boolean complete = true;
        synchronized (this) {
          Set<FilterParam> keySet = filterToCount.keySet();
          List<FilterParam> filters = ListSequence.fromList(new ArrayList<FilterParam>());
          // Unknown counts are queued ahead of known ones, so they get refreshed first if the time
          // budget runs out.
          for (FilterParam fp : keySet) {
            Integer count = filterToCount.get(fp);
            if (count == null || count == -1) {
              ListSequence.fromList(filters).addElement(fp);
            }
          }
          for (FilterParam fp : keySet) {
            Integer count = filterToCount.get(fp);
            if (count != null && count != -1) {
              ListSequence.fromList(filters).addElement(fp);
            }
          }

          for (FilterParam fp : ListSequence.fromList(filters)) {
            Integer count = filterToCount.get(fp);
            // A missing entry is treated as -1, so any real new count differs from it and gets
            // stored.
            int oldCount = (count == null ? -1 : count);
            int newCount = QueryOperations.roughCount(fp.getIntersectedIssues());
            if (newCount == -1) {
              // Logging failures are ignored so a failing owner or query lookup cannot stop the
              // loop.
              try {
                if (log.isTraceEnabled()) {
                  log.trace("Count is -1 for query [" + fp.getParseResult().getInputQuery() + "] group [" +
                      fp.getGroupName() + "] param [" + fp.getFilterField() + "] owner [" +
                      PrimitiveAssociationSemantics.get(fp.getOwner(), "login", String.class, "<no user>") + "]");
                }
              } catch (Exception e) {
              }
            }
            // For example, a stored 5 and a new 7 stores 7 and updates the page; a new -1 keeps
            // the 5 but marks the run incomplete.
            if (newCount != -1 && newCount != oldCount) {
              filterToCount.put(fp, newCount);
              fp.evalUpdateCountJs(tpl, newCount);
            }
            if (newCount == -1) {
              complete = false;
            }
            // The budget is checked after each filter, so one slow count can push past 100 ms, and
            // the remaining filters wait for the next call.
            if (System.currentTimeMillis() - start > 100) {
              complete = false;
              break;
            }
          }
        }
        return complete;
      } finally {
        isCounting = false;
      }
    }
    // False here means another update is already running, the same result as an incomplete run.
    return false;
  }
}
