// Stand-in for Google Play Services (common): the outcome of GoogleApiClient.connect() handed to
// OnConnectionFailedListener. Nothing here can be resolved: hasResolution() is always false.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isSuccess() {
		return errorCode == SUCCESS;
	}

	/**
	 * The real one is true when the failure carries a resolution intent.
	 */
	public boolean hasResolution() {
		return false;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}
