package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns the string registered as "commentOrDraftById" into a comment or a comment draft (a
 * BaseComment). An unknown id gives null: the resources then use the current user's draft.
 */
public class CommentOrDraftByIdRestStringReader extends TransformerStringReader<Entity> {
  public CommentOrDraftByIdRestStringReader() {
    super("commentOrDraftById");
  }

  @Override
  public Entity fromString(final String source) {
    // The lookup and cast run inside a transaction.
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "BaseComment");
      }
    });
  }
}
