/*
 * Turns English status and error messages, stored by the print queue or carried by exceptions,
 * into UiText for display. text tries, in order: an exact-match table, a prefix-and-suffix check,
 * a prefix with a trailing detail, and two full-string regex templates. In the last three forms
 * any captured part becomes the value1 parameter, and anything unmatched is shown literally.
 * problem prefers a LocalizedProblem found anywhere in the cause chain, and jobState maps the
 * queue's state names to screen keys. SharedPrintStore's stored messages and exception messages
 * appear here word for word, so changing their wording in one place and not the other drops the
 * translation.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.UiText;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** Maps stored shared-printing messages to localization keys. */
final class SharedPrintText {
    private static final String AGENT = "desktop.sharedPrintAgent.";
    private static final String STORE = "desktop.sharedPrintStore.";

    /**
     * Keys must match the whole string, including case and punctuation; a message that differs by
     * one character falls through to the later checks and may end up shown as a literal.
     */
    private static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry("Cancelled before submission.", AGENT + "cancelledBeforeSubmission"),
            Map.entry("Choose at least one requested printer output for this device.", AGENT + "chooseAtLeastOneRequestedPrinterOutputForThisDevice"),
            Map.entry("Choose only outputs offered by this Print Station.", AGENT + "chooseOnlyOutputsOfferedByThisPrintStation"),
            Map.entry("Local-network adapters could not be refreshed. Existing local printing still works.", AGENT + "localNetworkAdaptersCouldNotBeRefreshedExistingLocalPrinting"),
            Map.entry("Printer settings changed. Refresh and submit a new print action.", AGENT + "printerSettingsChangedRefreshAndSubmitANewPrintAction"),
            Map.entry("Queue recovery needs attention. Restart shared printing after checking disk space.", AGENT + "queueRecoveryNeedsAttentionRestartSharedPrintingAfterCheckingDisk"),
            Map.entry("Remove an unused paired device before adding another.", AGENT + "removeAnUnusedPairedDeviceBeforeAddingAnother"),
            Map.entry("Sending to the operating system.", AGENT + "sendingToTheOperatingSystem"),
            Map.entry("Shared printing is closed.", AGENT + "sharedPrintingIsClosed"),
            Map.entry("Shared printing is paused. Enable it in the desktop app.", AGENT + "sharedPrintingIsPausedEnableItInTheDesktopApp"),
            Map.entry("Submission could not be confirmed. Check the printer before reprinting.", AGENT + "submissionCouldNotBeConfirmedCheckThePrinterBeforeReprinting"),
            Map.entry("The desktop session changed. Open Printers again.", AGENT + "theDesktopSessionChangedOpenPrintersAgain"),
            Map.entry("The desktop session changed. Open Shared printing again.", AGENT + "theDesktopSessionChangedOpenSharedPrintingAgain"),
            Map.entry("The Print Station could not create a new local identity.", AGENT + "thePrintStationCouldNotCreateANewLocalIdentity"),
            Map.entry("The saved print queue could not be read. Keep its files and restart shared printing.", AGENT + "theSavedPrintQueueCouldNotBeReadKeepIts"),
            Map.entry("The station could not be opened. Keep its saved files and check disk space.", AGENT + "theStationCouldNotBeOpenedKeepItsSavedFiles"),
            Map.entry("This browser is not approved for this station. Connect it again.", AGENT + "thisBrowserIsNotApprovedForThisStationConnectIt"),
            Map.entry("This job is no longer queued.", AGENT + "thisJobIsNoLongerQueued"),
            Map.entry("This pairing request is no longer available.", AGENT + "thisPairingRequestIsNoLongerAvailable"),
            Map.entry("This pairing request was declined.", AGENT + "thisPairingRequestWasDeclined"),
            Map.entry("This print action expired before submission.", AGENT + "thisPrintActionExpiredBeforeSubmission"),
            Map.entry("This queued print action expired.", AGENT + "thisQueuedPrintActionExpired"),
            Map.entry("Unable to prepare this job. Check the printer, permissions and paper profile.", AGENT + "unableToPrepareThisJobCheckThePrinterPermissionsAnd"),
            Map.entry("Protected print data is too large.", STORE + "protectedPrintDataIsTooLarge"),
            Map.entry("Saved print data could not be verified. Keep the original files.", STORE + "savedPrintDataCouldNotBeVerifiedKeepTheOriginal"),
            Map.entry("Saved print data is incomplete.", STORE + "savedPrintDataIsIncomplete"),
            Map.entry("Saved print data is invalid.", STORE + "savedPrintDataIsInvalid"),
            Map.entry("Shared printing storage could not be opened. Keep its files and retry.", STORE + "sharedPrintingStorageCouldNotBeOpenedKeepItsFiles"),
            Map.entry("Submission was interrupted. Check the printer queue before reprinting.", STORE + "submissionWasInterruptedCheckThePrinterQueueBeforeReprinting"),
            Map.entry("The local print queue could not be saved. Check disk space and retry.", STORE + "theLocalPrintQueueCouldNotBeSavedCheckDisk"),
            Map.entry("The queue protection key is missing. Keep the original queue files.", STORE + "theQueueProtectionKeyIsMissingKeepTheOriginalQueue"),
            Map.entry("The shared printing key is unreadable.", STORE + "theSharedPrintingKeyIsUnreadable"),
            Map.entry("Unable to protect print data.", STORE + "unableToProtectPrintData"),
            Map.entry("Waiting for the configured printer to become available.", STORE + "waitingForTheConfiguredPrinterToBecomeAvailable"),
            Map.entry("Waiting for the printer.", STORE + "waitingForThePrinter"));

    /**
     * The captured group becomes value1. For example, "Printing was interrupted. Check Printer 2
     * before reprinting." gives value1 "Printer 2".
     */
    private static final Pattern INTERRUPTED =
            Pattern.compile("Printing was interrupted\\. Check (.+) before reprinting\\.");
    /**
     * "Sent to Printer 2. Check it for paper output." yields value1 "Printer 2".
     */
    private static final Pattern SENT = Pattern.compile("Sent to (.+)\\. Check it for paper output\\.");
    /**
     * The prefix includes its trailing space, so value1 is exactly the detail that follows it.
     */
    private static final String LAN_FAILURE =
            "Same-network printing is unavailable. Local printing still works. ";

    private SharedPrintText() {}

    static UiText text(String value) {
        // A null value is treated as empty, which matches no table entry, prefix or pattern and
        // comes back as an empty literal.
        final var text = Objects.requireNonNullElse(value, "");
        final var key = KEYS.get(text);
        if (key != null) return UiText.key(key);
        // Only the start and end are compared, so any text between them maps to this key with no
        // parameter.
        if (text.startsWith("Enter a computer name of 1") && text.endsWith("60 characters."))
            return UiText.key(AGENT + "enterAComputerNameOf160Characters");
        if (text.startsWith(LAN_FAILURE)) {
            return UiText.key(
                    AGENT + "sameNetworkPrintingIsUnavailableLocalPrintingStillWorks",
                    Map.of("value1", UiText.literal(text.substring(LAN_FAILURE.length()))));
        }
        // matches() requires the whole string to fit the pattern, not just a substring.
        final var interrupted = INTERRUPTED.matcher(text);
        if (interrupted.matches()) {
            return UiText.key(
                    AGENT + "printingWasInterruptedCheckBeforeReprinting",
                    Map.of("value1", UiText.literal(interrupted.group(1))));
        }
        final var sent = SENT.matcher(text);
        if (sent.matches()) {
            return UiText.key(
                    AGENT + "sentToCheckItForPaperOutput",
                    Map.of("value1", UiText.literal(sent.group(1))));
        }
        return UiText.literal(text);
    }

    static UiText problem(Throwable error) {
        // Walks getCause so a LocalizedProblem wrapped inside other exceptions is still found; the
        // outermost one wins.
        for (var current = error; current != null; current = current.getCause()) {
            if (current instanceof LocalizedProblem localized) {
                return localized.uiText();
            }
        }
        // Falls back to the outer error's own message, not its cause's. An IOException from
        // SharedPrintStore.failure therefore maps through the table even though it wraps a
        // SQLException.
        return text(error == null ? "" : error.getMessage());
    }

    static UiText jobState(String state) {
        // Known states map to keys whose suffixes differ from the state names, as SUBMITTING to
        // "sending". A null state becomes an empty literal, and an unknown one is shown as its raw
        // name.
        final var suffix = switch (Objects.requireNonNullElse(state, "")) {
            case "QUEUED" -> "queued";
            case "SUBMITTING" -> "sending";
            case "SENT_TO_PRINTER" -> "sent";
            case "NEEDS_REVIEW" -> "checkPrinter";
            case "FAILED" -> "needsAttention";
            case "EXPIRED" -> "expired";
            case "CANCELLED" -> "cancelled";
            default -> null;
        };
        return suffix == null
                ? UiText.literal(Objects.requireNonNullElse(state, ""))
                : UiText.key("desktop.printersScreen." + suffix);
    }
}
