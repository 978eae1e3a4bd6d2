/*
 * Holds a fixed catalogue of onboarding plans, three cloud and two standalone, each with a code,
 * model, kind and display text. cloud() and standalone() return immutable lists in display order,
 * and trialDays gives the trial length for the two trial plans.
 */
package com.alnomex.desktop.app;

import java.util.List;

public final class OnboardingPlanCatalog {
	/**
	 * The day counts are also written into the cadence text of the trial plans, so changing a
	 * constant leaves that text unchanged.
	 */
	public static final int CLOUD_TRIAL_DAYS = 14;
	public static final int STANDALONE_TRIAL_DAYS = 7;

	public enum Model { CLOUD, STANDALONE }
	public enum Kind { TRIAL, SUBSCRIPTION, LICENCE }

	public record Plan(String code, Model model, Kind kind, String name, String price,
			String cadence, String description, String badge) {
		/**
		 * SUBSCRIPTION and LICENCE plans both count as paid; only TRIAL plans do not.
		 */
		public boolean requiresPayment() {
			return kind != Kind.TRIAL;
		}

		/**
		 * Cadence must be non-null. A blank cadence drops the joining space, so price "P" with
		 * cadence "" gives "P", and with "one-time" gives "P one-time".
		 */
		public String priceLine() {
			return price + (cadence.isBlank() ? "" : " " + cadence);
		}
	}

	public static final Plan CLOUD_TRIAL = new Plan("cloud-trial", Model.CLOUD, Kind.TRIAL,
			"Cloud free trial", "NGN 0", "for 14 days",
			"Try AlnoMex on Desktop, web and mobile before choosing a subscription.", "START FREE");

	public static final Plan CLOUD_STARTER = new Plan("cloud-starter", Model.CLOUD, Kind.SUBSCRIPTION,
			"Cloud Starter", "NGN 5,000", "/ month",
			"For one growing store that wants Cloud access across supported devices.", "POPULAR START");

	public static final Plan CLOUD_GROWTH = new Plan("cloud-growth", Model.CLOUD, Kind.SUBSCRIPTION,
			"Cloud Growth", "NGN 12,000", "/ month",
			"For busy teams that need more staff access and remote management.", "FOR TEAMS");

	public static final Plan STANDALONE_TRIAL = new Plan("standalone-trial", Model.STANDALONE, Kind.TRIAL,
			"Standalone free trial", "NGN 0", "for 7 days",
			"Try selling on this Windows computer for seven days before buying a licence.", "START FREE");

	public static final Plan STANDALONE_LICENCE = new Plan("standalone-licence", Model.STANDALONE, Kind.LICENCE,
			"Get a Standalone licence", "NGN 150,000", "one-time",
			"Keep this Store on one active Windows computer with a one-time licence.", "ONE-TIME");

	public static final String BACKUP_PRICE = "NGN 2,500 / month";

	public static List<Plan> cloud() {
		return List.of(CLOUD_TRIAL, CLOUD_STARTER, CLOUD_GROWTH);
	}

	public static List<Plan> standalone() {
		return List.of(STANDALONE_TRIAL, STANDALONE_LICENCE);
	}

	/**
	 * The comparison is by reference, so an equal Plan record built elsewhere still throws; any
	 * plan that is not one of the two trial constants throws IllegalArgumentException.
	 */
	public static int trialDays(Plan plan) {
		if (plan == CLOUD_TRIAL) return CLOUD_TRIAL_DAYS;
		if (plan == STANDALONE_TRIAL) return STANDALONE_TRIAL_DAYS;
		throw new IllegalArgumentException("The selected plan is not a trial.");
	}

	private OnboardingPlanCatalog() {
	}
}
