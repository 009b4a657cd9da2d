/*
 * Builds the issue field named "links". Its values are the issue's accessible non-draft links,
 * each converted to a LinkFieldValue and serialised as a repeated value element.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.links.persistent.LinkImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "field")
@XmlType(name = "LinkField")
public class LinkField extends IssueField {
  @XmlElement(name = "value")
  private List<LinkFieldValue> value;

  /**
   * Used by deserializers. value stays null.
   */
  public LinkField() {
  }

  public LinkField(Entity issue) {
    super("links");
    // The link sequence is read now, inside the caller's transaction, and held in a plain
    // ArrayList.
    this.value = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), this.evalValue(issue));
  }

  public List<LinkFieldValue> getValue() {
    return value;
  }

  private Iterable<LinkFieldValue> evalValue(Entity issue) {
    // IssueLinkPrototypeUtil decides which links count as accessible and non-draft. The order it
    // returns is kept.
    return Sequence.<LinkImpl>fromIterable(IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue)).select(new ISelector<LinkImpl, LinkFieldValue>() {
      @Override
      public LinkFieldValue select(LinkImpl it) {
        return new LinkFieldValue(it);
      }
    });
  }
}
