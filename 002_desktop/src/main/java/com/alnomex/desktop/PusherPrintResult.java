/*
 * Pairs the confirmed order with the state and message returned by the station.
 */
package com.alnomex.desktop;

import com.alnomex.desktop.features.sales.model.OrderRecord;

record PusherPrintResult(OrderRecord order, String state, String message) {
}
