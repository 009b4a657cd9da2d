/*
 * Exposes a persisted ImportParameters entity to scripts as evaluation parameters. Each method
 * looks up the ImportParametersImpl behaviour for the wrapped entity and forwards the call with
 * that entity as the last argument, so reads and writes go straight to the stored entity.
 */
package jetbrains.youtrack.imports.sandbox;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imports.persistent.ImportParametersImpl;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

public class PersistentEvalParamsAdapter extends AbstractEvaluationParameters {
  /**
   * The stored entity that every call reads and writes; it is never reassigned after construction.
   */
  private Entity params;

  public PersistentEvalParamsAdapter(Entity params) {
    this.params = params;
  }

  public String get(String key) {
    return ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(params, "ImportParameters")).get(key, params);
  }

  public boolean contains(String key) {
    return ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(params, "ImportParameters")).contains(key, params);
  }

  public void remove(String key) {
    ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(params, "ImportParameters")).remove(key, params);
  }

  public void put(String key, String value) {
    ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(params, "ImportParameters")).put(key, value, params);
  }

  public Map<String, String> getMap() {
    return ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(params, "ImportParameters")).getMap(params);
  }
}
