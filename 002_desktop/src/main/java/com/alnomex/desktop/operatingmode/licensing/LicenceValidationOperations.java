package com.alnomex.desktop.operatingmode.licensing;

import java.awt.Dimension;
import java.time.Instant;

/** Operations behind the licence validation screen. */
public interface LicenceValidationOperations extends AutoCloseable {
    Details details();

    /** Returns the instant of the next required online validation. */
    Instant validate(String loginName, char[] onlinePassword, Dimension clientDisplay) throws Exception;

    @Override
    void close() throws Exception;

    /**
     * When expired is true the screen presents the online check as due now rather than upcoming.
     */
    record Details(String storeName, String operator, String loginName, Instant validUntil, boolean expired) {}
}
