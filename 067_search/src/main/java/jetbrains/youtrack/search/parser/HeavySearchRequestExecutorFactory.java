/*
 * Creates executors whose search requests return lists of strings.
 */
package jetbrains.youtrack.search.parser;

import java.util.List;

public interface HeavySearchRequestExecutorFactory {

  SearchRequestExecutor<List<String>> createExecutor();
}
