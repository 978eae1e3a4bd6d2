/*
 * Maps each ownership state to the side allowed to write: cloud while CLOUD_OWNED or
 * PREPARING_OFFLINE, offline while OFFLINE_OWNED or PREPARING_CLOUD, and nobody while committing
 * or in ERROR.
 */
package com.alnomex.desktop.app;

public enum OwnershipState {
	UNVERIFIED(WriteAuthority.UNKNOWN),
	CLOUD_OWNED(WriteAuthority.CLOUD),
	PREPARING_OFFLINE(WriteAuthority.CLOUD),
	COMMITTING_OFFLINE(WriteAuthority.NONE),
	OFFLINE_OWNED(WriteAuthority.OFFLINE),
	PREPARING_CLOUD(WriteAuthority.OFFLINE),
	COMMITTING_CLOUD(WriteAuthority.NONE),
	ERROR(WriteAuthority.NONE);

	private final WriteAuthority writeAuthority;

	OwnershipState(WriteAuthority writeAuthority) {
		this.writeAuthority = writeAuthority;
	}

	public WriteAuthority writeAuthority() {
		return writeAuthority;
	}

	/**
	 * Only CLOUD_OWNED qualifies, so a state that is already preparing, committing or offline
	 * returns false.
	 */
	public boolean canPrepareOffline() {
		return this == CLOUD_OWNED;
	}
}
