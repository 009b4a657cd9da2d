package jetbrains.charisma.rest;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;

/**
 * Converts a path or query string into a folder entity under the reader name "folderId". An
 * unknown or empty id gives null: the resources then fall back to the folder of the query.
 */
public class FolderIdRestStringReader extends TransformerStringReader<Entity> {
  public FolderIdRestStringReader() {
    super("folderId");
  }

  public Entity fromString(String source) {
    return IssueFolderUtil.findById(source);
  }
}
