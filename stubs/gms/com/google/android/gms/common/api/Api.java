// Stand-in for Google Play Services (common.api): names an API a GoogleApiClient is built with
// (Plus.API, LocationServices.API) and whether connecting to it needs a signed-in account.
package com.google.android.gms.common.api;

public final class Api {

	private final String name;
	private final boolean signInRequired;

	public Api(String name, boolean signInRequired) {
		this.name = name;
		this.signInRequired = signInRequired;
	}

	public boolean isSignInRequired() {
		return signInRequired;
	}

	@Override
	public String toString() {
		return name;
	}
}
