/*
 * Posts a deal's name, link, picture and description to "me/feed" through the Facebook object,
 * using the token stored in the facebook-credentials prefs. With no usable token, login opens a
 * new read session and makes it active; once it opens, it saves the token to those prefs and
 * posts. The sign-in result must come back through Session.onActivityResult, as DealsHome does.
 */
package com.lorrivex.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;

/**
 * Shares a deal as a story on the user's Facebook wall, signing in first when no token is stored.
 */
public class FacebookSupport {

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String TOKEN = "access_token";
	private static final String KEY = "facebook-credentials";

	private Activity activity;
	private Facebook facebook = new Facebook(APP_ID);

	public FacebookSupport(Activity activity) {
		this.activity = activity;
	}

	/**
	 * True when a token is stored in the prefs MyWorldHome writes it to.
	 */
	public boolean isSessionValid() {
		// Reloaded on every check so that a token cleared by ShareOnFacebook is noticed.
		facebook.setAccessToken(activity.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(TOKEN, null));
		return facebook.isSessionValid();
	}

	public void login(final String name, final String link, final String picture, final String description) {
		if (isSessionValid()) {
			postStory(name, link, picture, description);
			return;
		}
		Session session = new Session(activity);
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(activity).setCallback(new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				// The callback hears every state change; only an opened session stores the token
				// and posts.
				if (session.isOpened()) {
					activity.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
							.putString(TOKEN, session.getAccessToken()).commit();
					facebook.setAccessToken(session.getAccessToken());
					postStory(name, link, picture, description);
				}
			}
		}));
	}

	private void postStory(String name, String link, String picture, String description) {
		final Bundle parameters = new Bundle();
		parameters.putString("name", name);
		parameters.putString("link", link);
		parameters.putString("picture", picture);
		parameters.putString("description", description);
		// The request runs on its own thread to keep network work off the UI thread; failures are
		// only printed and the reply is only logged.
		new Thread(new Runnable() {
			public void run() {
				try {
					Log.d("Facebook share", facebook.request("me/feed", parameters, "POST"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
