package jetbrains.youtrack.core.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One user's settings for one watch folder (tag or saved search): which rule types are on, as
 * the bits of the mask property (see RuleType). The rule is a child of the folder (its
 * watchRules) and linked with its owner (the user's watchRules).
 */
public class WatchRuleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WatchRule";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity owner, Entity watchFolder, int mask, String __desiredEntityType__) {
    Entity rule = super._constructor(__desiredEntityType__);
    PrimitiveAssociationSemantics.set(rule, "mask", mask, Integer.class);
    AggregationAssociationSemantics.createOneToMany(watchFolder, "watchRules", "watchFolder", rule);
    UndirectedAssociationSemantics.createOneToMany(owner, "watchRules", "owner", rule);
    return rule;
  }

  /**
   * Whether the rule type is on; a rule without a mask has every type off.
   */
  public boolean is(RuleType type, Entity rule) {
    return type.is(getMask(rule));
  }

  public void set(RuleType type, boolean value, Entity rule) {
    PrimitiveAssociationSemantics.set(rule, "mask", type.set(getMask(rule), value), Integer.class);
  }

  /**
   * Absorbs the rule from into rule: each type on in either rule is on in rule.
   */
  public void merge(Entity from, Entity rule) {
    PrimitiveAssociationSemantics.set(rule, "mask", getMask(rule) | getMask(from), Integer.class);
  }

  private static int getMask(Entity rule) {
    Integer mask = PrimitiveAssociationSemantics.get(rule, "mask", Integer.class, null);
    return mask == null ? 0 : mask;
  }

  /**
   * The owner's rule of the folder, created with every type off when there is none.
   */
  public static Entity getOrCreate(Entity owner, Entity watchFolder) {
    return getOrCreate(owner, watchFolder, 0);
  }

  /**
   * The owner's rule of the folder; a rule created here starts with the given mask, an existing
   * one keeps its own.
   */
  public static Entity getOrCreate(Entity owner, Entity watchFolder, int mask) {
    Entity rule = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(watchFolder, "watchRules"), __ENTITY_TYPE__, new LinkEqual("owner", owner)));
    if (EntityOperations.equals(rule, null)) {
      rule = ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, watchFolder, mask, __ENTITY_TYPE__);
    }
    return rule;
  }
}
