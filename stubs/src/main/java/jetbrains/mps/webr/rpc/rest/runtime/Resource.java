// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.runtime;

/**
 * Marks a bean as a JAX-RS resource of the REST API under "&lt;root&gt;rest/".
 */
public interface Resource {
}
