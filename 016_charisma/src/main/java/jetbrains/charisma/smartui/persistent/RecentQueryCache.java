/*
 * Keeps a per-session list of recently run search queries and turns them into completion
 * suggestions. The cache is stored in the web session field "recentQueryCache" and is created on
 * first use. addQuery trims a query and stores it, getRecentQueries copies the list under the read
 * lock, and getSuggests filters that copy by the text typed before the caret. All writes go
 * through the write lock of one read/write lock.
 */
package jetbrains.charisma.smartui.persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.youtrack.api.parser.LocalizedSuggestItemSeparator;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.api.parser.SuggestionType;

import webr.framework.controller.BaseApplication;
import org.apache.commons.lang.StringUtils;

public class RecentQueryCache implements Serializable {
  /**
   * Upper bound on stored queries; the oldest are evicted first.
   */
  public static final int NUMBER_OF_SAVED_QUERIES = 10;
  /**
   * Heading placed above the recent-query suggestions, built once and shared.
   */
  private static final Iterable<SuggestItem> SEPARATOR = Sequence.<SuggestItem>singleton(new LocalizedSuggestItemSeparator("RecentQueryCache.Recent_Searches"));
  private static final String SESSION_FIELD = "recentQueryCache";

  /**
   * Ordered oldest to newest, with no two entries equal when case is ignored.
   */
  private List<String> recentQueries = ListSequence.fromList(new ArrayList<String>());
  private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private Lock readLock = readWriteLock.readLock();
  private Lock writeLock = readWriteLock.writeLock();

  private RecentQueryCache() {
  }

  private void updateMemory(final String query) {
    writeLock.lock();
    try {
      // Removing case-insensitive duplicates first moves a repeated query to the newest position
      // instead of storing it twice, e.g. [a, B] plus "b" gives [a, b].
      ListSequence.fromList(recentQueries).removeWhere(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return it.equalsIgnoreCase(query);
        }
      });

      //  added query is the most recent
      ListSequence.fromList(recentQueries).addElement(query);
      // Trims from the front, where the oldest entries sit, so an eleventh distinct query evicts
      // the first one added.
      while (ListSequence.fromList(recentQueries).count() > NUMBER_OF_SAVED_QUERIES) {
        ListSequence.fromList(recentQueries).removeElementAt(0);
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Lazily creates the cache and stores it in the session, so later calls in the same session
   * share one instance.
   */
  private static RecentQueryCache get() {
    RecentQueryCache cache = (RecentQueryCache) (RecentQueryCache) BaseApplication.getSessionField(SESSION_FIELD);
    if (cache == null) {
      cache = new RecentQueryCache();
      BaseApplication.setSessionField(SESSION_FIELD, cache);
    }
    return cache;
  }

  public static void addQuery(String query) {
    RecentQueryCache recentQueryCache = get();
    if ((recentQueryCache == null)) {
      return;
    }
    // Null, empty and whitespace-only queries are not stored.
    query = (query == null ? null : query.trim());
    if (query != null && query.length() > 0) {
      recentQueryCache.updateMemory(query);
    }
  }

  public static Iterable<String> getRecentQueries(boolean sortAsc) {
    RecentQueryCache recentQueryCache = get();
    if ((recentQueryCache == null)) {
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
    List<String> result = null;
    try {
      recentQueryCache.readLock.lock();
      // Copies the list while holding the read lock, so the returned list is not changed by later
      // addQuery calls.
      result = ListSequence.fromListWithValues(new ArrayList<String>(), recentQueryCache.recentQueries);
    } finally {
      recentQueryCache.readLock.unlock();
    }
    // Ascending order is oldest first; otherwise the copy is reversed to put the newest first.
    if (!(sortAsc)) {
      Collections.reverse(result);
    }
    return result;
  }

  public static Iterable<SuggestItem> getSuggests(final String query, final int caret) {
    //  if query is empty then all recent queries are considered as suggestion
    //  thus, no need to analyze what is typed
    Iterable<String> recentQueries = getRecentQueries(true);
    // Only the text before the caret is matched; commons-lang substring yields null for a null
    // query, so in that case nothing is filtered.
    if (RecentQueryCache.isNotEmpty(StringUtils.substring(query, 0, caret))) {
      recentQueries = Sequence.fromIterable(recentQueries).where(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return it.toLowerCase().contains(StringUtils.substring(query, 0, caret).toLowerCase());
        }
      });
    }
    Iterable<SuggestItem> recentSuggestions = Sequence.fromIterable(recentQueries).select(new ISelector<String, SuggestItem>() {
      public SuggestItem select(String it) {
        // Example: query "bug fix", caret 3 and recent entry "Open bug" give completionEnd 7,
        // matchStart 5 and a match end of 8.
        int completionEnd = (query != null && query.length() > 0 ? query.length() : 0);
        int matchStart = (query != null && query.length() > 0 ? it.toLowerCase().indexOf(StringUtils.substring(query, 0, caret).toLowerCase()) : 0);
        SuggestItemImpl suggestion = new Suggestion(it, "&nbsp;", 0, completionEnd, matchStart, matchStart + caret, SuggestionType.CATEGORY_VALUE);
        suggestion.setHtmlDescription(true);
        return suggestion;
      }
    });

    // The separator is added only when at least one recent query survives the filter.
    if (Sequence.fromIterable(recentQueries).isNotEmpty()) {
      recentSuggestions = Sequence.fromIterable(SEPARATOR).concat(Sequence.fromIterable(recentSuggestions));
    }
    return recentSuggestions;
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

}
