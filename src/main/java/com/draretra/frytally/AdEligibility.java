/*
 * Allows ads only when all five readiness and consent flags are true and ads are not removed; any
 * false flag, or adsRemoved set, gives false.
 */
package com.draretra.frytally;

public final class AdEligibility {
  private AdEligibility() {}

  public static boolean eligible(
      boolean sdkReady,
      boolean configuredAdUnits,
      boolean privacyOptionsChecked,
      boolean canRequestAds,
      boolean userChoiceAllowsAds,
      boolean adsRemoved) {
    return sdkReady
        && configuredAdUnits
        && privacyOptionsChecked
        && canRequestAds
        && userChoiceAllowsAds
        && !adsRemoved;
  }
}
