// Stand-in for the Xodus-DNQ text index (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.textindex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextIndexMetaDataImpl implements TextIndexMetaData {
  private final Map<String, TextIndexEntityMetaData> entities = new ConcurrentHashMap<String, TextIndexEntityMetaData>();
  private volatile RemoveWikiFunction removeWikiFunction;

  public void addEntityMetaData(String entityType, TextIndexEntityMetaData metaData) {
    entities.put(entityType, metaData);
  }

  @Override
  public TextIndexEntityMetaData getEntityMetaData(String entityType) {
    return entities.get(entityType);
  }

  @Override
  public Collection<String> getEntityTypes() {
    return new ArrayList<String>(entities.keySet());
  }

  @Override
  public String getVersionLabel() {
    return "text index";
  }

  @Override
  public void setRemoveWikiFunction(RemoveWikiFunction function) {
    this.removeWikiFunction = function;
  }

  @Override
  public RemoveWikiFunction getRemoveWikiFunction() {
    return removeWikiFunction;
  }
}
