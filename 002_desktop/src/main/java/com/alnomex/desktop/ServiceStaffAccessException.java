/*
 * A checked IOException subtype that carries only a message.
 */
package com.alnomex.desktop;

import java.io.IOException;

final class ServiceStaffAccessException extends IOException {
    ServiceStaffAccessException(String message) {
        super(message);
    }
}
