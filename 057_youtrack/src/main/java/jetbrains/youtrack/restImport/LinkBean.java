/*
 * Checks one imported link, given either as a Link or as a LinkOld. It resolves the type name and
 * both issue ids to entities and records any problem in a fresh ItemReport. Only one of link and
 * oldLink is set, depending on which constructor was used. parse must run before the getters
 * return anything but null. It also detects duplicates through a set shared across the import,
 * which relies on equals and hashCode comparing the resolved entities.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.admin.IssueLinkStub;

public class LinkBean implements IssueLinkStub {
  private Entity linkPrototype;
  private Entity source;
  private Entity target;

  private ItemReport itemReport;

  private Link link;
  private LinkOld oldLink;

  public LinkBean(Link link) {
    this.link = link;
  }

  public LinkBean(LinkOld link) {
    this.oldLink = link;
  }

  /**
   * A blank type name is reported as a missing field and an unknown one as an unknown value; both
   * give null.
   */
  private Entity getLinkPrototype(String fieldName, String typeName) {
    Entity linkPrototype = null;
    if (typeName == null || typeName.length() == 0) {
      itemReport.requireField(fieldName);
    } else {
      linkPrototype = IssueLinkPrototypeImpl.find(typeName);
      if (EntityOperations.equals(linkPrototype, null)) {
        itemReport.unknownValue("typeName", typeName);
      }
    }
    return linkPrototype;
  }

  /**
   * Same pattern for issue ids: a blank id is reported as missing and an id with no matching issue
   * as unknown, and both leave the result null.
   */
  private Entity getIssue(String fieldName, String issueId) {
    Entity result = null;
    if (issueId == null || issueId.length() == 0) {
      itemReport.requireField(fieldName);
    } else {
      result = IssueImpl.fromId(issueId);
      if (EntityOperations.equals(result, null)) {
        itemReport.unknownValue(fieldName, issueId);
      }
    }
    return result;
  }

  /**
   * The three entities are resolved before the set check because equality is computed from them.
   */
  public void parse(Set<LinkBean> alreadyProcessed) {
    itemReport = new ItemReport();

    // link is null only when the bean was built from a LinkOld, so oldLink is read in that case.
    if (link != null) {
      linkPrototype = getLinkPrototype("typeName", link.getTypeName());
      source = getIssue("source", link.getSource());
      target = getIssue("target", link.getTarget());
    } else {
      linkPrototype = getLinkPrototype("typeName", oldLink.getTypeName());
      source = getIssue("source", oldLink.getSource());
      target = getIssue("target", oldLink.getTarget());
    }

    // Only the first occurrence goes into the set. Later equal links are reported, and the message
    // gives the type name and both issue ids.
    if (SetSequence.fromSet(alreadyProcessed).contains(this)) {
      itemReport.notUnique("[linkType, source, target]", "[" +
          PrimitiveAssociationSemantics.<String>get(getLinkPrototype(), "name", String.class, null) +
          ", " + ((IssueImpl) DnqUtils.getPersistentClassInstance(getSource(), "Issue")).getId(getSource()) +
          ", " + ((IssueImpl) DnqUtils.getPersistentClassInstance(getTarget(), "Issue")).getId(getTarget()) +
          "]");
    } else {
      SetSequence.fromSet(alreadyProcessed).addElement(this);
    }
  }

  /**
   * Links are equal when they have the same type and the same ends. For an undirected type,
   * swapped ends also match, so A-B equals B-A.
   */
  public boolean equals(Object object) {
    if (object instanceof LinkBean) {
      LinkBean that = (LinkBean) object;
      if (EntityOperations.equals(linkPrototype, that.linkPrototype)) {
        if (EntityOperations.equals(source, that.source) &&
            EntityOperations.equals(target, that.target)) {
          return true;
        } else if (!(PrimitiveAssociationSemantics.<Boolean>get(linkPrototype, "directed", Boolean.class, null)) &&
            EntityOperations.equals(target, that.source) &&
            EntityOperations.equals(source, that.target)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The sum of the three hashes does not change when source and target are swapped, which keeps it
   * consistent with the undirected case in equals. A missing entity counts as 0.
   */
  public int hashCode() {
    int typeHashCode = (EntityOperations.equals(linkPrototype, null) ? 0 : linkPrototype.hashCode());
    int sourceHashCode = (EntityOperations.equals(source, null) ? 0 : source.hashCode());
    int targetHashCode = (EntityOperations.equals(target, null) ? 0 : target.hashCode());
    return typeHashCode + sourceHashCode + targetHashCode;
  }

  public Entity getLinkPrototype() {
    return linkPrototype;
  }

  public Entity getSource() {
    return source;
  }

  public Entity getTarget() {
    return target;
  }

  public ItemReport getItemReport() {
    return itemReport;
  }
}
