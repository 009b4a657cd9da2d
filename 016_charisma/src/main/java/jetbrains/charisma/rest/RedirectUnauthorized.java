/*
 * Name-binding marker, kept at runtime, that links JAX-RS filters or interceptors to the resources
 * carrying it.
 */
package jetbrains.charisma.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface RedirectUnauthorized {
}
