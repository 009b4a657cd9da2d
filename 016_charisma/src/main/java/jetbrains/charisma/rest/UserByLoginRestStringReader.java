/*
 * Turns a login taken from a REST path into a user entity inside a transaction. It registers under
 * "userByLogin", the name the @Transformer annotations on user path parameters refer to.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class UserByLoginRestStringReader extends TransformerStringReader<Entity> {

  public UserByLoginRestStringReader() {
    super("userByLogin");
  }

  @Override
  public Entity fromString(final String source) {
    // The lookup runs within _Txn.eval, so UserImpl.findUser reads the store inside a transaction,
    // and its result is returned as is.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {

      @Override
      public Entity invoke() {
        return UserImpl.findUser(source);
      }

    });
  }

}
