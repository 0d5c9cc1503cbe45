// Stand-in for Google Play Services (common.api): a client for the APIs it is built with.
// connect() answers in a message posted on the main looper. A client with an API that needs a
// signed-in account (Plus.API) cannot connect, since no account is ever signed in: its
// OnConnectionFailedListeners get a ConnectionResult SIGN_IN_REQUIRED with no resolution.
// Any other client (LocationServices.API only) connects: its ConnectionCallbacks get
// onConnected(null). disconnect() before the answer drops the answer.
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public interface ServerAuthCodeCallbacks {

		/** The answer to onCheckServerAuthorization: whether the server needs an auth code. */
		final class CheckResult {
			private final boolean authRequired;
			private final Set<Scope> requiredScopes;

			private CheckResult(boolean authRequired, Set<Scope> requiredScopes) {
				this.authRequired = authRequired;
				this.requiredScopes = requiredScopes;
			}

			public static CheckResult newAuthNotRequiredResult() {
				return new CheckResult(false, null);
			}

			public static CheckResult newAuthRequiredResult(Set<Scope> requiredScopes) {
				return new CheckResult(true, requiredScopes);
			}
		}

		CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopeSet);

		boolean onUploadServerAuthCode(String idToken, String serverAuthCode);
	}

	public static final class Builder {
		private final Context context;
		private final Set<Api> apis = new LinkedHashSet<Api>();
		private final Set<Scope> scopes = new LinkedHashSet<Scope>();
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		/**
		 * Scopes are only kept here and never reach the client; the real builder requests them at
		 * sign-in.
		 */
		public Builder addScope(Scope scope) {
			scopes.add(scope);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context context;
	private final Set<Api> apis;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		apis = new LinkedHashSet<Api>(builder.apis);
		callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				// Any API needing sign-in always fails here; the real client can connect once an
				// account is signed in.
				if (needsSignIn()) {
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
					for (OnConnectionFailedListener listener : failedListeners)
						listener.onConnectionFailed(result);
				} else {
					connected = true;
					for (ConnectionCallbacks callback : callbacks)
						callback.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	private boolean needsSignIn() {
		for (Api api : apis) {
			if (api.isSignInRequired())
				return true;
		}
		return false;
	}
}
