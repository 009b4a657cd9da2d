/*
 * Wraps a sequence of attachment entities in a fileUrls root element. Each entity becomes one
 * IssueAttachment, kept in iteration order, so the client receives a flat list of file
 * descriptions.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "fileUrls")
@XmlType(name = "IssueAttachments")
public class IssueAttachments  {

  @XmlElement(name = "fileUrl")
  private List<IssueAttachment> fileUrl;

  public IssueAttachments() {
  }

  public IssueAttachments(final Iterable<Entity> attachments) {
    // Copying into an ArrayList builds every IssueAttachment here, while the entities are
    // readable. The list does not change afterwards.
    this.fileUrl = ListSequence.fromListWithValues(new ArrayList<IssueAttachment>(), evalFileUrl(attachments));
  }

  public List<IssueAttachment> getFileUrl() {
    return fileUrl;
  }

  private Iterable<IssueAttachment> evalFileUrl(final Iterable<Entity> attachments) {
    return Sequence.fromIterable(attachments).<IssueAttachment>select(new ISelector<Entity, IssueAttachment>() {
      public IssueAttachment select(Entity it) {
        return new IssueAttachment(it);
      }
    });
  }
}
