/*
 * Turns a tag name taken from a REST parameter into the tag entity. It searches only among the
 * tags that IssueTagImpl.getTags returns for the current user. The lookup runs inside a
 * transaction through _Txn.eval. A name with no match ends in a RESTNotFoundException instead of a
 * null entity.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class TagNameRestStringReader extends TransformerStringReader<Entity> {

  public TagNameRestStringReader() {
    super("tagName");
  }

  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // The query filters the user's tags by exact name equality. If several tags match, only
        // the first one from the query is returned.
        Entity tag = QueryOperations.getFirst(QueryOperations.query(IssueTagImpl.getTags(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get()), "IssueTag", new PropertyEqual("name", source)));
        if (EntityOperations.equals(tag, null)) {
          // The message carries the requested name; for example, source "bug" gives "Tag [bug] not
          // found."
          throw new RESTNotFoundException("Tag [" + source + "] not found.");
        }
        return tag;
      }
    });
  }
}
