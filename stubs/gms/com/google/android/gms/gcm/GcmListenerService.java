// Stand-in for Google Play Services (gcm): the service a GCM message is delivered to. Started
// with an Intent whose extras are the message, it hands the sender ("from") and the remaining
// extras to onMessageReceived, then stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data == null)
				data = new Bundle();
			String from = data.getString("from");
			data.remove("from");
			// Called on the main thread here; the real service calls it on a worker thread.
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
