package jetbrains.charisma.context;

/**
 * A piece of data a request leaves for its client, kept by the request's context per entity
 * (e.g. ReorderData: an issue moved in a folder).
 */
public interface ContextData {
}
