// Stand-in for Google Play Services (plus): Google+ sign-in. It signs nobody in: a
// GoogleApiClient built with Plus.API never connects (see GoogleApiClient), loadVisible answers
// SIGN_IN_REQUIRED with no people, and with no account signed in there is no default account to
// clear.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api API = new Api("Plus.API", true);

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final People PeopleApi = new People() {

		@Override
		public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
			return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
				@Override
				public int getStatusCode() {
					return ConnectionResult.SIGN_IN_REQUIRED;
				}
			});
		}
	};

	public static final Account AccountApi = new Account() {

		@Override
		public void clearDefaultAccount(GoogleApiClient client) {
			// No account is ever signed in, so there is none to clear.
		}
	};

	private Plus() {
	}
}
