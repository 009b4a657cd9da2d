package jetbrains.jetpass.auth.module.github.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A GitHub account of a user; avatar is the URL of the GitHub picture.
 */
public interface GithubUserDetails extends UserDetails {

    String getLogin();

    String getFullName();

    String getAvatar();
}
