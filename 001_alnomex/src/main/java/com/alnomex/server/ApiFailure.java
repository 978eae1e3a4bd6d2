/*
 * Checked exception pairing a status code with a message that callers may show to the user
 * unchanged.
 */
package com.alnomex.server;

final class ApiFailure extends Exception {
    final int status;
    ApiFailure(int status, String message) { super(message); this.status = status; }
}
