package com.alnomex.desktop.infrastructure.http;

import com.alnomex.desktop.shared.error.OperationException;

/** Server rejection whose reason follows the HTTP status. */
public final class ApiException extends OperationException {
	public final int status;
	
	public ApiException(int status, String problem) {
		super(reason(status), problem);
		this.status = status;
	}
	
	@Override
	public boolean definitive() {
		// Only 4xx statuses count as definitive, since resending the same request cannot change
		// the outcome. 5xx and all other statuses map to UNAVAILABLE and are not definitive.
		return status >= 400 && status < 500;
	}
	
	private static Reason reason(int status) {
		return switch (status) {
			case 401 -> Reason.UNAUTHENTICATED;
			case 403 -> Reason.FORBIDDEN;
			case 404 -> Reason.NOT_FOUND;
			case 409, 412 -> Reason.CONFLICT;
			case 400, 422 -> Reason.INVALID;
			default -> Reason.UNAVAILABLE;
		};
	}
}
