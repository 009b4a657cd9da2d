// Stand-in for the Xodus-DNQ transactional layer (not served by any reachable registry), written from the project's callers.
package jetbrains.exodus.database.exceptions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/** Thrown by a flush (or by the application) when constraints are broken; holds every violation. */
public class ConstraintsValidationException extends RuntimeException {
  private final Set<DataIntegrityViolationException> causes;

  public ConstraintsValidationException(@NotNull DataIntegrityViolationException cause) {
    this(Collections.singleton(cause));
  }

  public ConstraintsValidationException(@NotNull Set<DataIntegrityViolationException> causes) {
    super(buildMessage(causes), causes.isEmpty() ? null : causes.iterator().next());
    this.causes = new LinkedHashSet<DataIntegrityViolationException>(causes);
  }

  @NotNull
  public Set<DataIntegrityViolationException> getCauses() {
    return causes;
  }

  private static String buildMessage(Set<DataIntegrityViolationException> causes) {
    StringBuilder sb = new StringBuilder("Constraints validation exception:");
    for (DataIntegrityViolationException e : causes) {
      sb.append("\n  ").append(e.getMessage());
    }
    return sb.toString();
  }
}
