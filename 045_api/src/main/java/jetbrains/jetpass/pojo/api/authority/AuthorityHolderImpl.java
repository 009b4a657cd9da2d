package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

/**
 * Common base of the principals: users, groups and services.
 */
public abstract class AuthorityHolderImpl extends NamedItemImpl implements AuthorityHolder {

  public AuthorityHolderImpl() {
  }

  public AuthorityHolderImpl(String name) {
    super(name);
  }
}
