/*
 * Mutable data holder for a feature that adds a collection of authority holders, its scopes, to
 * what the parent class stores; the two-argument constructor passes key and name straight to the
 * parent.
 */
package jetbrains.jetpass.pojo.api.feature;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.feature.ScopedFeature;

public class ScopedFeatureImpl extends HubFeatureImpl implements ScopedFeature {

  /**
   * Held by reference exactly as passed to setScopes, and null until then.
   */
  private Iterable<AuthorityHolder> scopes;

  public ScopedFeatureImpl() {
  }

  public ScopedFeatureImpl(String key, String name) {
    super(key, name);
  }

  public Iterable<AuthorityHolder> getScopes() {
    return scopes;
  }

  public void setScopes(Iterable<AuthorityHolder> scopes) {
    this.scopes = scopes;
  }

}
