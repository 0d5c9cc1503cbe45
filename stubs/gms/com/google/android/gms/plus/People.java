// Stand-in for Google Play Services (plus): the people API, reached through Plus.PeopleApi.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface People {

	/** The answer of loadVisible: a ConnectionResult code, SIGN_IN_REQUIRED when no one is signed in. */
	interface LoadPeopleResult {
		int getStatusCode();
	}

	PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken);
}
