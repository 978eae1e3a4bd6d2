package com.alnomex.desktop.shared.error;

import java.io.IOException;

/**
 * A store operation that was refused for a stated reason. The message is shown to the user as it
 * stands.
 */
public class OperationException extends IOException {
	public enum Reason { UNAUTHENTICATED, FORBIDDEN, NOT_FOUND, CONFLICT, INVALID, UNAVAILABLE }

	private final Reason reason;

	public OperationException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public Reason reason() {
		return reason;
	}

	/** Sending the same request again cannot change the outcome, unless the store was unavailable. */
	public boolean definitive() {
		return reason != Reason.UNAVAILABLE;
	}
}
