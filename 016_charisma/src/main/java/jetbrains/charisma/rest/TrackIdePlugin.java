/*
 * JAX-RS name-binding annotation, retained at runtime, so filters or interceptors marked with it
 * apply only to resources that carry it.
 */
package jetbrains.charisma.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackIdePlugin {
}
