/*
 * Rewrites an img tag's src value so that a bare attachment name resolves to the file URL of the
 * matching attachment on one issue. A value is returned unchanged when no issue is set, when it is
 * shorter than three characters or when it is already an http or https URL. Otherwise one
 * surrounding pair of '!' is stripped and the issue's attachments are searched by that name.
 */
package jetbrains.charisma.wiki.tagCreators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeCreator;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.mps.webr.wiki.processor.runtime.utils.HtmlAttribute;
import jetbrains.mps.webr.wiki.processor.runtime.utils.TagTitle;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.url.UrlUtil;

public class ImgAttributeCreator implements AttributeCreator {

  private static final String SRC = "src";
  /**
   * Must match the whole value: "http" or "https", then "://", then one or more characters that
   * are not tabs.
   */
  private static Pattern PATH = Pattern.compile("http([s]?)://[^\t]+");


  /**
   * Stays null with the no-argument constructor, so create then returns every value unchanged.
   */
  private Entity issue = null;

  public ImgAttributeCreator() {
  }

  public ImgAttributeCreator(Entity issue) {
    this.issue = issue;
  }

  @Override
  public HtmlAttribute create(String attributeValue, TagTitle tag) {
    if (EntityOperations.equals(issue, null) || attributeValue.length() < 3) {
      return new HtmlAttribute(SRC, attributeValue);
    }
    if (PATH.matcher(attributeValue).matches()) {
      return new HtmlAttribute(SRC, attributeValue);
    }

    int lastIdx = attributeValue.length() - 1;
    // The length is at least 3 here, so stripping a "!name!" pair always leaves at least one
    // character: "!a.png!" becomes "a.png".
    if (attributeValue.charAt(0) == '!' && attributeValue.charAt(lastIdx) == '!') {
      attributeValue = attributeValue.substring(1, lastIdx);
    }
    Entity attach = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(issue, "attachments"), "IssueAttachment", new PropertyEqual("name", attributeValue)));
    // A missing or not yet saved attachment falls back to the stripped name, not to the original
    // value.
    if (EntityOperations.equals(attach, null) || EntityOperations.isNew(attach)) {
      return new HtmlAttribute(SRC, attributeValue);
    }

    return new HtmlAttribute(SRC, UrlUtil.getPersistentFileUrl(attach, null, null, true));
  }

  @Override
  public String acceptableAttributeKey() {
    // This creator handles only the src attribute.
    return SRC;
  }

  public static AttributeManufacture imgProcessor(Entity issue) {
    return new AttributeManufacture(new AttributeCreator[]{
      (AttributeCreator) new jetbrains.charisma.wiki.tagCreators.ImgAttributeCreator(issue)
    });

  }


}
