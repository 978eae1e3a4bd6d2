/*
 * Holds the fixed onboarding plans as constants, grouped into a Cloud list and a Standalone list.
 * Plan itself decides whether payment is needed and builds the displayed price text. trialDays
 * maps only the two trial constants to a length in days, comparing by reference, so callers must
 * pass the catalog's own Plan instances.
 */
package com.alnomex.desktop.app;

import java.util.List;

/** Onboarding plan copy and prices. */
public final class OnboardingPlanCatalog {
  public enum Model {
    CLOUD,
    STANDALONE
  }

  public enum Kind {
    TRIAL,
    SUBSCRIPTION,
    LICENCE
  }

  public record Plan(
      String code,
      Model model,
      Kind kind,
      String name,
      String price,
      String cadence,
      String description,
      String badge) {
    /**
     * Every kind other than TRIAL counts as paid, so both SUBSCRIPTION and LICENCE plans return
     * true.
     */
    public boolean requiresPayment() {
      return kind != Kind.TRIAL;
    }

    public String priceLine() {
      // The cadence is appended after a single space only when it is non-blank; for example, "NGN
      // 5,000" with "/ month" gives "NGN 5,000 / month". A null cadence would throw here.
      return price + (cadence.isBlank() ? "" : " " + cadence);
    }
  }

  /** Cloud trial duration in days. */
  public static final int CLOUD_TRIAL_DAYS = 14;

  /** Standalone entitlement length in days. */
  public static final int STANDALONE_ENTITLEMENT_DAYS = 36_525;

  public static final Plan CLOUD_TRIAL =
      new Plan(
          "cloud-trial",
          Model.CLOUD,
          Kind.TRIAL,
          "Cloud free trial",
          "NGN 0",
          "for 14 days",
          "Try AlnoMex on Workstation, web and mobile before choosing a subscription.",
          "START FREE");
  public static final Plan CLOUD_STARTER =
      new Plan(
          "cloud-starter",
          Model.CLOUD,
          Kind.SUBSCRIPTION,
          "Cloud Starter",
          "NGN 5,000",
          "/ month",
          "For one growing store that wants Cloud access across supported devices.",
          "POPULAR START");
  public static final Plan CLOUD_GROWTH =
      new Plan(
          "cloud-growth",
          Model.CLOUD,
          Kind.SUBSCRIPTION,
          "Cloud Growth",
          "NGN 12,000",
          "/ month",
          "For busy teams that need more staff access and remote management.",
          "FOR TEAMS");
  public static final Plan STANDALONE_TRIAL =
      new Plan(
          "standalone-trial",
          Model.STANDALONE,
          Kind.TRIAL,
          "Standalone",
          "FREE",
          "no subscription",
          "Use AlnoMex Standalone on this computer with no licence fee.",
          "FREE");

  public static final String BACKUP_PRICE = "NGN 2,500 / month";

  /**
   * List.of gives an unmodifiable list whose order is the order written here, so callers cannot
   * add plans or reorder them.
   */
  public static List<Plan> cloud() {
    return List.of(CLOUD_TRIAL, CLOUD_STARTER, CLOUD_GROWTH);
  }

  public static List<Plan> standalone() {
    return List.of(STANDALONE_TRIAL);
  }

  public static int trialDays(Plan plan) {
    // Uses == rather than equals, so a Plan record built elsewhere with identical fields falls
    // through and throws.
    if (plan == CLOUD_TRIAL) return CLOUD_TRIAL_DAYS;
    if (plan == STANDALONE_TRIAL) return STANDALONE_ENTITLEMENT_DAYS;
    throw new IllegalArgumentException("The selected plan is not a trial.");
  }

  private OnboardingPlanCatalog() {}
}
