// Stand-in for Google Play Services (plus): the account API, reached through Plus.AccountApi.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

	void clearDefaultAccount(GoogleApiClient client);
}
