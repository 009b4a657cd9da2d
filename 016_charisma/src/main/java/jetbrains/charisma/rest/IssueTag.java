/*
 * Renders an issue tag as a tag element whose text is the tag name and whose cssClass attribute
 * comes from the IssueTag persistent class. Both values are read once in the Entity constructor.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

@XmlRootElement(
   name = "tag"
)
@XmlType(
   name = "IssueTag"
)
public class IssueTag {
  @XmlAttribute(
     name = "cssClass"
  )
  private String cssClass;
  /**
   * XmlValue makes the tag name the element's text content rather than an attribute.
   */
  @XmlValue
  private String value;

  public IssueTag() {
  }

  public IssueTag(Entity tag) {
    this.cssClass = this.evalCssClass(tag);
    this.value = this.evalValue(tag);
  }

  public String getCssClass() {
    return this.cssClass;
  }

  public String getValue() {
    return this.value;
  }

  private String evalCssClass(final Entity tag) {
    return ((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag);
  }

  /**
   * When the tag has no stored name, the default from IssueFolderImpl.getNullName is used instead
   * of null.
   */
  private String evalValue(final Entity tag) {
    return (String)PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
  }
}
