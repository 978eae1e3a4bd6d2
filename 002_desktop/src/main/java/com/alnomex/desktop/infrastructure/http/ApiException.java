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
		// Only 4xx statuses other than 408 and 429 count as definitive, since resending the same
		// request cannot change the outcome. 408, 429, 5xx and all other statuses are not definitive.
		return status >= 400 && status < 500 && status != 408 && status != 429;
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
