/*
 * Built once per reply from a folder entity, a status code and a list of messages. The constructor
 * reads the folder's id string and its "name" property straight away, so the XML carries plain
 * values rather than the entity. The getters only return what the constructor stored.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * Reply of the manual ordering endpoints: the folder (id and name), an HTTP-like status (200 on
 * success, see FolderResource for the others) and the messages that explain a failure.
 */
@XmlRootElement(
  name = "reorderResult"
)
@XmlType(
  name = "ReorderResult"
)
public class ReorderResult {
  @XmlElement(
    name = "folderId"
  )
  private String folderId;
  @XmlElement(
    name = "folderName"
  )
  private String folderName;
  @XmlElement(
    name = "status"
  )
  private int status;
  @XmlElement(
    name = "messages"
  )
  private List<String> messages;

  public ReorderResult() {
  }

  public ReorderResult(Entity folder, int status, Iterable<String> messages) {
    // A missing folder gives a null id, and the name line below gives a null name. Both elements
    // are then left out of the XML.
    this.folderId = EntityOperations.equals(folder, null) ? null : folder.toIdString();
    // Reads the "name" property of the folder as a String. It is null when the folder has no name.
    this.folderName = EntityOperations.equals(folder, null) ? null : (String) PrimitiveAssociationSemantics.get(folder, "name", String.class, null);
    this.status = status;
    // A null iterable gives an empty list, so the reply always has a list. Otherwise the messages
    // are gathered into a new list, in the order they were given.
    this.messages = messages == null ? new ArrayList<String>() : ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromIterable(messages));
  }

  public String getFolderId() {
    return folderId;
  }

  public String getFolderName() {
    return folderName;
  }

  public int getStatus() {
    return status;
  }

  public List<String> getMessages() {
    return messages;
  }
}
