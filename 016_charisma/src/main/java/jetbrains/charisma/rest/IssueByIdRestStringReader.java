/*
 * Converts a request string into an issue entity for parameters bound under the name "issueById".
 * It first tries the string as an issue id, then as an entity id string that is cast to Issue. If
 * neither lookup finds an issue, it raises RESTNotFoundException.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueByIdRestStringReader extends TransformerStringReader<Entity> {
  public IssueByIdRestStringReader() {
    super("issueById");
  }

  @Override
  public Entity fromString(final String source) {
    // Both lookups run inside one _Txn.eval block, so the entity store is read within a
    // transaction.
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        Entity result = (Entity) IssueImpl.fromId(source);
        if (EntityOperations.equals(result, (Entity) null)) {
          // Fallback for the entityId form that Issue emits, decoded through the same
          // typeConvertManager bean and cast to Issue.
          result = DnqUtils.<Entity>cast(ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").<Entity>fromString(source, Entity.class.getName()), "Issue");
        }
        if (EntityOperations.equals(result, (Entity) null)) {
          // Reaching here means neither form matched, so the request fails as not found instead of
          // continuing with a null issue.
          throw new RESTNotFoundException("Issue not found.");
        }
        return result;
      }
    });
  }
}
