package jetbrains.youtrack.api.ring;

import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.dao.api.NamedReadDAO;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the projects of Hub, which the tracker's projects are connected to by their ring ids.
 */
public interface ProjectDAO extends NamedReadDAO<Project> {
  /**
   * The global project of Hub, whose resources are shared by all services.
   */
  @NotNull
  Project getGlobal();
}
