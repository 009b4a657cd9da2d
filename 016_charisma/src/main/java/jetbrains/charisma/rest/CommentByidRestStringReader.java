/*
 * Turns a string from a REST request into an `IssueComment` entity, and the reader is registered
 * under the name "commentByid". The lookup runs inside a `_Txn.eval` transaction. It uses the
 * `typeConvertManager` bean to resolve the string to an entity, then narrows the result to
 * `IssueComment` with `DnqUtils.cast`.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CommentByidRestStringReader extends TransformerStringReader<Entity> {
  public CommentByidRestStringReader() {
    super("commentByid");
  }

  @Override
  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // The generic conversion can match an entity of any type, and the cast restricts it to
        // comments.
        Entity result = DnqUtils.cast(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "IssueComment");
        // A missing entity, or one the cast rejects, surfaces to the client as a not-found REST
        // error instead of a null argument.
        if (EntityOperations.equals(result, null)) {
          throw new RESTNotFoundException("Comment not found.");
        }
        return result;
      }
    });
  }
}
