package jetbrains.charisma.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The persistent class of "AbstractIssueLinkPrototype", the base of live link types
 * (IssueLinkPrototype) and of the records of removed ones (RemovedIssueLinkPrototype). Each keeps
 * the names of the two issue associations its links are stored in: the source issue holds its
 * targets under sourceToTargetAssociationName, the target holds its sources under
 * targetToSourceAssociationName.
 */
public class AbstractIssueLinkPrototypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractIssueLinkPrototype";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The association an issue keeps its links of this type under: outward links (the issue is the
   * source) under the source-to-target name, inward ones under the target-to-source name.
   */
  public String getAssociationName(boolean outward, Entity linkPrototype) {
    return (String) PrimitiveAssociationSemantics.get(linkPrototype, outward ? "sourceToTargetAssociationName" : "targetToSourceAssociationName", String.class, null);
  }
}
