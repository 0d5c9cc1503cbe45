// Stand-in for Google Play Services (common.api): receives the result of a PendingResult on the
// main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

	void onResult(R result);
}
