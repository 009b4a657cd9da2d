/*
 * Builds an AttributeManufacture whose only creator is an ImgAttributeCreator bound to the given
 * issue, giving the same result as ImgAttributeCreator.imgProcessor.
 */
package jetbrains.charisma.wiki.tagCreators;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeCreator;
import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;

public class AttrManufactures {

  public static AttributeManufacture forIssue(Entity issue) {
    return new AttributeManufacture(new AttributeCreator[]{
      (AttributeCreator) new jetbrains.charisma.wiki.tagCreators.ImgAttributeCreator(issue)
    });
  }

}
