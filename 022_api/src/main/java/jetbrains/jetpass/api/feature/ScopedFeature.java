/*
 * A HubFeature that also lists the authority holders it is scoped to.
 */
package jetbrains.jetpass.api.feature;

import jetbrains.jetpass.api.authority.AuthorityHolder;

public interface ScopedFeature extends HubFeature {

    Iterable<? extends AuthorityHolder> getScopes();
}
