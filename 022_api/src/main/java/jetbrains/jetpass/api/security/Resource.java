package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.Service;

/**
 * A resource a service holds in a project.
 */
public interface Resource extends NamedItem {

    String getKey();

    Service getService();
}
