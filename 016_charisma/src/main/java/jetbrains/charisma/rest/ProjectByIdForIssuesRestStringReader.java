/*
 * Converts a request string into a project entity for parameters marked with the
 * "projectByIdForIssues" transformer. The lookup runs inside its own _Txn.eval transaction. When
 * findProject returns nothing, it throws RESTNotFoundException with "Project not found.", so
 * resource methods only receive an existing project.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class ProjectByIdForIssuesRestStringReader extends TransformerStringReader<Entity> {
  public ProjectByIdForIssuesRestStringReader() {
    super("projectByIdForIssues");
  }

  @Override
  public Entity fromString(final String source) {
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      @Override
      public Entity invoke() {
        Entity project = ProjectImpl.findProject(source);
        if (EntityOperations.equals(project, null)) {
          throw new RESTNotFoundException("Project not found.");
        }
        return project;
      }
    });
  }
}
