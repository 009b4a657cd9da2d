/*
 * Converts a string tagged with the searchName transformer name into a saved-query entity by
 * running RestFindUtil.findQuery inside _Txn.eval, so a failed lookup surfaces as
 * RESTNotFoundException.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class SearchNameRestStringReader extends TransformerStringReader<Entity> {
  public SearchNameRestStringReader() {
    super("searchName");
  }

  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return RestFindUtil.findQuery(source);
      }
    });
  }
}
