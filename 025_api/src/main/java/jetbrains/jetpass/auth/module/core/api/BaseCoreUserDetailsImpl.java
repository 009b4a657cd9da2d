package jetbrains.jetpass.auth.module.core.api;

import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * Common base of the details of the built-in password module.
 */
public abstract class BaseCoreUserDetailsImpl extends BaseUserDetailsImpl {

  public BaseCoreUserDetailsImpl() {
    super();
  }
}
