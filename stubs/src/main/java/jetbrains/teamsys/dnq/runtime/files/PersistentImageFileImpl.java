// Stand-in for the Xodus-DNQ library (not served by any reachable registry), written from the project's callers.
package jetbrains.teamsys.dnq.runtime.files;

import java.io.InputStream;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/** The class of the "PersistentImageFile" entity type: a persistent file that holds an image. */
public class PersistentImageFileImpl extends PersistentFileImpl {
  private static final String __ENTITY_TYPE__ = "PersistentImageFile";

  public PersistentImageFileImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(InputStream content, String name, String charset, String mimeType) {
    return DnqUtils.<PersistentImageFileImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(content, name, charset, mimeType, __ENTITY_TYPE__);
  }
}
