package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The settings of the text index ("TextIndexSettings", one in the database): which languages get
 * a stemmer ("stemRussian", "stemGerman", ...; unset means off).
 */
public class TextIndexSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TextIndexSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((TextIndexSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Applies the stored settings to the text index manager (e.g. once the languages changed, to
   * index with their stemmers); with no settings stored the manager keeps what it has.
   */
  public static void init() {
    Entity settings = QueryOperations.getFirst(QueryOperations.queryGetAll(__ENTITY_TYPE__));
    if (settings != null) {
      TextIndexSettingsFactory.initTextIndexManager(settings);
    }
  }
}
