/*
 * Keeps one process-wide channel provider in a static field and forwards calls to it. With no
 * provider, the defaults give direct activation: the loyalty capacity passes through, the
 * /v1/account/ prefix and /account/link path apply, and disclosure text comes back unchanged.
 * install closes any previous provider before replacing it, and close clears the field.
 */
package com.draretra.frytally;

/** Holds the optional channel access provider; without one, direct activation applies. */
public final class ChannelAccess {
  public interface Provider {
    void bind(LicenseManager license);
    default void accessChanged(Runnable inform) {}
    int capacity(int loyaltyCapacity);
    boolean directAccountLicense();
    void resume();
    void pause();
    void close();
    String disclosure(String text);
  }

  /**
   * Every method reads this shared field, so install and close change the result for all callers
   * at once.
   */
  private static Provider provider;
  private ChannelAccess() {}

  public static void install(Provider value) {
    if (provider != null) provider.close();
    provider = value;
  }

  public static void bind(LicenseManager license) {
    if (provider != null) provider.bind(license);
  }

  public static Provider current() {
    return provider;
  }

  public static int capacity(int loyaltyCapacity) {
    return provider == null ? loyaltyCapacity : provider.capacity(loyaltyCapacity);
  }

  public static boolean accountsEnabled() {
    // Accounts are on whenever a provider is installed; without one, externalPayments decides.
    return provider != null || VariantHooks.externalPayments();
  }

  public static boolean directAccountLicense() {
    // With no provider the direct account license applies; with one, the provider decides.
    return provider == null || provider.directAccountLicense();
  }

  public static boolean directActivation() {
    return provider == null;
  }

  public static String accountApiPrefix() {
    return provider == null ? "/v1/account/" : "/v1/play/account/";
  }

  public static String accountBrowserPath() {
    return provider == null ? "/account/link" : "/play/account/link";
  }

  public static void resume() {
    if (provider != null) provider.resume();
  }

  public static void pause() {
    if (provider != null) provider.pause();
  }

  public static void close() {
    if (provider != null) {
      provider.close();
      provider = null;
    }
  }

  public static String disclosure(String text) {
    return provider == null ? text : provider.disclosure(text);
  }
}
