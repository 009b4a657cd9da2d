package jetbrains.charisma.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * An API that needs stateful WEBr context
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface HasStatefulWebrContext {
}
