// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST resource (or method) whose requests run in a store session; the session is opened
 * for every REST request by {@link TransactionalResourceFilter}.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {
}
