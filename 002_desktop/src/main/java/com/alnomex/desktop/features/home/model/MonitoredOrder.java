/*
 * Wraps one order's JSON for the tracked-order list on the home screen and derives display text
 * from it: channel and payment labels, the latest logged status, and a countdown to the turnaround
 * deadline.
 */
package com.alnomex.desktop.features.home.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.shared.format.DisplayDates;
import com.alnomex.desktop.shared.json.Json;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

public record MonitoredOrder(JsonNode data, Instant deadline) {
    /**
     * The deadline is created_at plus expected_turnaround minutes, so 90 minutes adds 5,400,000
     * ms. A count that is not a whole number of milliseconds, or that overflows, makes
     * longValueExact throw and leaves the deadline null. The JSON is deep-copied.
     */
    public static MonitoredOrder from(JsonNode order) { Instant deadline = null; var created=DisplayDates.instant(order.path("created_at")); var minutes=Json.number(order.path("expected_turnaround")); if(created!=null&&minutes!=null&&minutes.signum()>0)try{deadline=created.plusMillis(minutes.multiply(BigDecimal.valueOf(60_000)).longValueExact());}catch(RuntimeException ignored){} return new MonitoredOrder(order.deepCopy(), deadline); }
    public String id() { return Json.text(data, "id"); }
    public String description() { return Json.text(data, "order_desc", "Order #"+id()); }
    public String channel() { return switch (Json.text(data, "channel_type", "unknown")) { case "web" -> "Website"; case "pos" -> "POS"; case "mobile_app" -> "Mobile"; case "api" -> "API"; case "b2b" -> "B2B"; default -> "Other channel"; }; }
    public String channelType() { return Json.text(data, "channel_type", "unknown"); }
    /**
     * A zero or negative balance counts as paid.
     */
    public String paymentStatus() { var balance=Json.number(data.path("balance")); return balance == null ? "Payment not recorded" : balance.signum() <= 0 ? "Paid" : "Unpaid"; }
    /**
     * Keeps the entry with the latest datetime; on a tie the later entry in the list wins because
     * of !isBefore.
     */
    public String status() { JsonNode latest=null; Instant latestTime=null; for(var entry:data.path("log_entries")){var time=DisplayDates.instant(entry.path("datetime")); if(time!=null&&(latestTime==null||!time.isBefore(latestTime))){latestTime=time;latest=entry;}} return latest == null ? "Awaiting status update" : OrderRecord.title(Json.text(latest, "status")); }
    public Countdown countdown(Instant now) {
        if (deadline == null) return new Countdown("Deadline unavailable", false, false);
        // Overdue from the deadline instant itself; with 3,725 seconds left the text is "Due in
        // 01:02:05", and soon is set when 900 seconds or fewer remain.
        long seconds = Duration.between(now, deadline).getSeconds(); boolean overdue = !now.isBefore(deadline); long absolute = Math.abs(seconds);
        long days = absolute / 86_400; String clock = String.format(Locale.ROOT, "%02d:%02d:%02d", absolute/3_600%24, absolute/60%60, absolute%60);
        return new Countdown((overdue ? "Overdue " : "Due in ") + (days > 0 ? days + "d " : "") + clock, overdue, !overdue && seconds <= 900);
    }
    public record Countdown(String text, boolean overdue, boolean soon) {}
}
