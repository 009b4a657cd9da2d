package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

public interface RingUrls {
  /**
   * This is the name of a setting, not a URL; getHubUrl returns the configured Hub URL.
   */
  String HUB_URL_PARAMETER = "jetbrains.youtrack.ring.url";

  /**
   * @return HUB URL from YouTrack settings
   */
  String getHubUrl();

  /**
   * @return relative url path to retrieve user avatar
   */
  String getHubUserAvatarUrl(Entity userEntity);

  /**
   * @return absolute url path to retrieve user avatar
   */
  String getAbsoluteHubUserAvatarUrl(Entity userEntity);

  /**
   * @return URL to display user profile in Hub
   */
  String getHubUserUrl(Entity userEntity);

  /**
   *
   * @return hub deep link to global Hub groups
   */
  String getHubGroupsUrl();

  /**
   * @param hubGroup
   * @return hub deep link to hub group
   */
  String getHubGroupUrl(Entity hubGroup);

  String getRingSetupPageUrl();

  String getCreateHubProjectUrl();
}
