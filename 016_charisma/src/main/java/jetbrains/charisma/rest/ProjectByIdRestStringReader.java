/*
 * Converts a request string into a project entity for the "projectById" transformer, with the
 * lookup inside _Txn.eval. Unlike the "projectByIdForIssues" reader, it returns whatever
 * findProject gives, including null, so the resource method must handle a missing project.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class ProjectByIdRestStringReader extends TransformerStringReader<Entity> {
  public ProjectByIdRestStringReader() {
    super("projectById");
  }

  @Override
  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      @Override
      public Entity invoke() {
        Entity project = ProjectImpl.findProject(source);
        return project;
      }
    });
  }
}
