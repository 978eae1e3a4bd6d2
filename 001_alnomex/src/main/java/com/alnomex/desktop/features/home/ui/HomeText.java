/*
 * Converts the canonical English values found in order data (channels, statuses, payment states)
 * into localized display text, and falls back to the raw value or a literal when no message key
 * matches. It also builds read-only text areas and supplies the guest and description fallbacks,
 * the deadline countdown text and the error messages used by the home screens. Every helper is
 * static and keeps no state. The two dialogs call these helpers, often inside suppliers handed to
 * LocalizedText.
 */
package com.alnomex.desktop.features.home.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.home.model.MonitoredOrder;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.error.OperationException;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.i18n.LocalizedProblem;
import com.alnomex.desktop.shared.i18n.LocalizedText;
import com.alnomex.desktop.shared.i18n.Messages;
import com.alnomex.desktop.shared.i18n.UiText;
import com.alnomex.desktop.shared.json.Json;

import java.awt.Color;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

final class HomeText {
    private HomeText() {}

    /**
     * Prefixes the suffix with "home.homeActivity.", so key("website") resolves
     * "home.homeActivity.website".
     */
    static UiText key(String suffix) { return UiText.key("home.homeActivity." + suffix); }
    static String text(String suffix) { return key(suffix).render(); }
    /**
     * Places the single argument under the placeholder name "value1", which every message
     * formatted here uses.
     */
    static String format(String key, Object value) { return UiText.key(key, Map.of("value1", value)).render(); }

    /**
     * The caret policy NEVER_UPDATE keeps the caret where it is when the text is replaced, so a
     * text change does not move the caret or scroll an enclosing scroll pane to it.
     */
    static JTextArea copy(UiText caption, int size, Color color) {
        JTextArea area = LocalizedText.copy(caption, size, color, false);
        DefaultCaret caret = new DefaultCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        area.setCaret(caret);
        return area;
    }

    /**
     * Matches canonical English labels exactly. Any other label, including one already localized,
     * is returned unchanged.
     */
    static String channel(String canonical) { return switch (canonical) {
        case "All channels on this page" -> text("allChannelsOnThisPage");
        case "Website" -> text("website");
        case "POS" -> text("pos");
        case "Mobile" -> text("mobile");
        case "API" -> text("api");
        case "B2B" -> text("b2b");
        case "Other channel" -> text("otherChannel");
        default -> canonical;
    }; }

    static String recentChannel(OrderRecord order) {
        // Reads channel.type from the order JSON. Known codes such as "mobile_app" get their own
        // keys, and "b2b" shares its key with channel(). A blank value shows "not recorded", and
        // other codes are title-cased by OrderRecord.title.
        String raw = Json.text(order.data.path("channel"), "type");
        return switch (raw) {
            case "web" -> text("channelWeb");
            case "pos" -> text("channelPos");
            case "mobile_app" -> text("channelMobileApp");
            case "api" -> text("channelApi");
            case "b2b" -> text("b2b");
            default -> raw.isBlank() ? Messages.text("sales.orderRecord.notRecorded") : OrderRecord.title(raw);
        };
    }

    static String status(String canonical) { return statusText(canonical).render(); }

    /**
     * Returns a UiText rather than a String, so callers such as the tracking timeline can render
     * it later. An unknown status becomes a literal that is shown as given.
     */
    static UiText statusText(String canonical) {
        String key = switch (canonical) {
            case "Confirmed" -> "home.homeActivity.confirmed";
            case "Awaiting status update" -> "home.monitoredOrder.awaitingStatusUpdate";
            case "New" -> "sales.orderRecord.new";
            case "Processing" -> "sales.orderRecord.processing";
            case "Staged" -> "sales.orderRecord.staged";
            case "Packaged" -> "sales.orderRecord.packaged";
            case "Shipped" -> "sales.orderRecord.shipped";
            case "Delivered" -> "sales.orderRecord.delivered";
            case "Cancelled" -> "sales.orderRecord.cancelled";
            case "Deleted" -> "sales.orderRecord.deleted";
            case "Returned" -> "sales.orderRecord.returned";
            case "Not recorded" -> "sales.orderRecord.notRecorded";
            default -> null;
        };
        return key == null ? UiText.literal(canonical) : UiText.key(key);
    }

    static String payment(String canonical) {
        String key = switch (canonical) {
            case "Payment not recorded" -> "home.monitoredOrder.paymentNotRecorded";
            case "Unpaid" -> "home.monitoredOrder.unpaid";
            case "Paid" -> "sales.orderRecord.paid";
            case "Outstanding" -> "sales.orderRecord.outstanding";
            case "Credit balance" -> "sales.orderRecord.creditBalance";
            case "No payment due" -> "sales.orderRecord.noPaymentDue";
            case "Payment unavailable" -> "sales.orderRecord.paymentUnavailable";
            default -> null;
        };
        // Unmatched payment values fall through to status(), so "Cancelled" still gets its sales
        // key. A value unknown to both maps is shown literally.
        return key == null ? status(canonical) : Messages.text(key);
    }

    static String customer(OrderRecord order) {
        JsonNode customer = order.data.path("customer");
        // Shows the guest label when the customer's email counts as internal or the customer has
        // no name, and the order's own customer text otherwise.
        return OrderRecord.internalEmail(Json.text(customer, "email")) || OrderRecord.name(customer, "").isBlank()
            ? Messages.text("sales.orderRecord.guest") : order.customer();
    }

    static String description(MonitoredOrder order) {
        // A blank order_desc is replaced by the generic "order" message carrying the order id.
        return Json.text(order.data(), "order_desc").isBlank() ? format("home.monitoredOrder.order", order.id()) : order.description();
    }

    static String date(JsonNode value) { return DisplayDates.dateTime(value); }

    static String date(Instant value) { return DisplayDates.dateTime(value); }

    static MonitoredOrder.Countdown countdown(MonitoredOrder order, Instant now) {
        // Only the text is replaced. The overdue and soon flags always come from the order's own
        // countdown.
        MonitoredOrder.Countdown original = order.countdown(now);
        if (order.deadline() == null) return new MonitoredOrder.Countdown(Messages.text("home.monitoredOrder.deadlineUnavailable"),
            original.overdue(), original.soon());
        // The absolute value measures overdue and due times the same way, and the message key
        // alone tells them apart.
        long seconds = Math.abs(Duration.between(now, order.deadline()).getSeconds());
        long days = seconds / 86400;
        // Hours wrap at 24 because whole days are printed separately. Tracing 90061 seconds gives
        // 1 day, then 90061/3600 % 24 = 1, 90061/60 % 60 = 1 and 90061 % 60 = 1, so the text is
        // the day part followed by "01:01:01". Locale.ROOT keeps the digits ASCII.
        String duration = (days > 0 ? format("home.homeActivity.countdownDays", days) : "")
            + String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
        return new MonitoredOrder.Countdown(format(original.overdue() ? "home.homeActivity.countdownOverdue"
            : "home.homeActivity.countdownDue", duration), original.overdue(), original.soon());
    }

    static UiText error(Exception exception) {
        // The checks run in order, so a LocalizedProblem keeps its own text even if it is also one
        // of the later types.
        if (exception instanceof LocalizedProblem problem) return problem.uiText();
        // The enum constant's name completes the key, so each reason needs a matching message.
        if (exception instanceof OperationException operation) return UiText.key("shared.error.operationException." + operation.reason().name());
        if (exception instanceof IOException) return UiText.key("shared.ui.workspaceUi.weCouldnTConfirmTheResultOfThisAction");
        return UiText.key("shared.ui.workspaceUi.somethingInterruptedThisActionItsResultHasnTBeenConfirmed");
    }
}
