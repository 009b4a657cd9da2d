package com.jetbrains.installer.license;

import org.jetbrains.annotations.NotNull;

/**
 * The build a licence is bound to: 1000000, 1000001 and 1000002 mark EAP, beta and release
 * candidate builds; any other number is a release build number, 0 meaning any build.
 */
public class BuildNumber {
  private static final int EAP = 1000000;
  private static final int BETA = 1000001;
  private static final int RELEASE_CANDIDATE = 1000002;

  private final int number;

  private BuildNumber(int number) {
    this.number = number;
  }

  @NotNull
  public static BuildNumber parseBuildNumber(int number) {
    return new BuildNumber(number);
  }

  @Override
  public String toString() {
    switch (number) {
      case EAP:
        return "EAP";
      case BETA:
        return "Beta";
      case RELEASE_CANDIDATE:
        return "Release Candidate";
      case 0:
        return "Any";
      default:
        return String.valueOf(number);
    }
  }
}
