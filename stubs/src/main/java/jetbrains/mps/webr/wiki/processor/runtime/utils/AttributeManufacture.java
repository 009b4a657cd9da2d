// Stand-in for the webr web framework's wiki markup runtime, written from the project's callers.
package jetbrains.mps.webr.wiki.processor.runtime.utils;

/**
 * Makes the attributes of tags written from wiki markup: the creator for the key makes it; keys
 * without a creator keep their value.
 */
public class AttributeManufacture {
  private final AttributeCreator[] creators;

  public AttributeManufacture(AttributeCreator[] creators) {
    this.creators = creators == null ? new AttributeCreator[0] : creators.clone();
  }

  public HtmlAttribute create(String key, String value, TagTitle tag) {
    for (AttributeCreator creator : creators) {
      if (key.equalsIgnoreCase(creator.acceptableAttributeKey())) {
        return creator.create(value, tag);
      }
    }
    return new HtmlAttribute(key, value);
  }
}
