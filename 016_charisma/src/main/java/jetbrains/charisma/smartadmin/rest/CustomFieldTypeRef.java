/*
 * Builds a short reference to a custom field type, holding its name and a REST URL under
 * admin/customfield/type/ followed by that name.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "customFieldType")
@XmlType(name = "CustomFieldTypeRef")
public class CustomFieldTypeRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public CustomFieldTypeRef() {
  }

  public CustomFieldTypeRef(CustomFieldType type) {
    this.name = evalName(type);
    this.url = evalUrl(type);
  }

  private String evalName(final CustomFieldType type) {
    return type.getName();
  }

  private String evalUrl(final CustomFieldType type) {
    // Appends the type name as one path element after the fixed admin/customfield/type path. An
    // empty QueryParameter array means the URL has no query string.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "type"}).addPathElements(new String[]{type.getName()}).addQueryParameters(new QueryParameter[0]).toString();
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
