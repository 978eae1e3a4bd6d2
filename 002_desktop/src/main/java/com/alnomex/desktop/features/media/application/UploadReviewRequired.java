/*
 * IOException signalling that an upload needs review, keeping its message and cause.
 */
package com.alnomex.desktop.features.media.application;

import java.io.IOException;

public final class UploadReviewRequired extends IOException {
    public UploadReviewRequired(String message, Throwable cause) { super(message, cause); }
}
