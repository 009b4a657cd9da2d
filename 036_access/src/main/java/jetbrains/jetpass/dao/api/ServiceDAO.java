package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.Service;

/**
 * Reads the services registered with the user service.
 */
public interface ServiceDAO extends NamedReadDAO<Service> {
}
