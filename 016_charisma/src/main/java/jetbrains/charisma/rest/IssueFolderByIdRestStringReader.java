/*
 * Turns a string from a REST request into an issue folder entity, registering itself under the
 * name "issueFolderById". When IssueFolderUtil.findById returns null, it throws
 * RESTNotFoundException with a localized message that includes the requested id.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueFolderByIdRestStringReader extends TransformerStringReader<Entity> {
  public IssueFolderByIdRestStringReader() {
    super("issueFolderById");
  }

  public Entity fromString(String source) {
    Entity issueFodler = IssueFolderUtil.findById(source);
    // Uses EntityOperations.equals against null rather than ==, so a null result from the lookup
    // leads to the not-found exception instead of being returned.
    if (EntityOperations.equals(issueFodler, null)) {
      throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("issueFolderById.There_is_no_issue_folder_with_id", new Object[]{source}));
    }
    return issueFodler;
  }
}
