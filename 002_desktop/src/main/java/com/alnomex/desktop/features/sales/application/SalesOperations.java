/*
 * Defines the operations the desktop app uses to list, open, update and re-notify sales orders,
 * along with the records they return. A Page holds one page of orders with its totals, and a
 * Detail holds one order with its share link and messages. Both carry a Context with the store
 * profile, access policy and channel nodes.
 */
package com.alnomex.desktop.features.sales.application;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnomex.desktop.app.StoreProfile;
import com.alnomex.desktop.features.sales.model.OrderRecord;
import com.alnomex.desktop.features.sales.model.SalesQuery;
import com.alnomex.desktop.identity.AccessPolicy;

import java.util.List;

public interface SalesOperations {
  record Context(StoreProfile store, AccessPolicy access, List<JsonNode> channels) {}
  record Page(Context context, List<OrderRecord> orders, long total, int page, int pages, JsonNode aggregate) {}
  record ShareLink(String url, String reason) {
    /**
     * True only when the url holds some non-whitespace text.
     */
    public boolean available() { return !url.isBlank(); }
  }
  record Detail(Context context, OrderRecord order, ShareLink shareLink, String statusIssue, String notice) {
    /**
     * Shorthand for a Detail with an empty statusIssue and notice.
     */
    public Detail(Context context, OrderRecord order, ShareLink shareLink) {
      this(context, order, shareLink, "", "");
    }
  }
  record Choice(String id, String label) { public @Override String toString() { return label; } }

  Page list(SalesQuery query) throws Exception;
  Detail detail(String id) throws Exception;
  List<Choice> staff() throws Exception;
  Detail update(OrderRecord record, String status, boolean force, boolean notify) throws Exception;
  JsonNode resend(OrderRecord record, boolean sms, boolean email, String message) throws Exception;
  default String notificationIssue() { return ""; }
  /**
   * The default offers exactly two platform choices; an implementation may override it.
   */
  default List<Choice> platforms() { return List.of(new Choice("web", "Web"), new Choice("mobile", "Mobile")); }
}
