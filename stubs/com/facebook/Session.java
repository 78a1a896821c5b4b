/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt): opening a session for
 * read starts the stand-in sign-in screen LoginActivity for a result, and the result handed back
 * through onActivityResult opens it with a fresh token.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;
		Activity activity;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final int SIGN_IN_REQUEST = 0xface;
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private StatusCallback signInCallback;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		Session session = new Session(context);
		session.open(accessToken.getToken(), callback);
		setActiveSession(session);
		return session;
	}

	public void openForRead(OpenRequest request) {
		signInCallback = request.callback;
		request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), SIGN_IN_REQUEST);
	}

	private void open(String token, StatusCallback callback) {
		accessToken = token;
		state = token == null ? SessionState.CLOSED : SessionState.OPENED;
		if (callback != null)
			callback.call(this, state, null);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != SIGN_IN_REQUEST)
			return false;
		open(resultCode == Activity.RESULT_OK ? "fb-" + UUID.randomUUID() : null, signInCallback);
		return true;
	}
}
