package jetbrains.youtrack.search.parser;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The "heavySearchRequestExecutorFactory" bean: a new executor for each check, since an executor
 * keeps the values of the query it walks.
 */
@Service("heavySearchRequestExecutorFactory")
public class HeavySearchRequestExecutorFactoryImpl implements HeavySearchRequestExecutorFactory {

  public SearchRequestExecutor<List<String>> createExecutor() {
    return new HeavySearchRequestExecutor();
  }
}
