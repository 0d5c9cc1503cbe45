// Stand-in for Google Play Services (common.api): the answer of an API call (such as
// Plus.PeopleApi.loadVisible). The result is known at once; setResultCallback hands it to the
// callback in a message posted on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
