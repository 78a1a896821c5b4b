/*
 * Stores the token, the secret and the screen name under fixed keys in the Twitter_Preferences
 * file, and rebuilds an AccessToken from the first two.
 */
package com.lorrivex.social;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token in shared preferences.
 */
public class TwitterSession {

	private static final String SHARED = "Twitter_Preferences";
	private static final String TWEET_AUTH_KEY = "auth_key";
	private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";
	private static final String TWEET_USER_NAME = "user_name";

	private SharedPreferences sharedPref;

	public TwitterSession(Context context) {
		// Every instance opens the same prefs file, so a token stored through one is seen by all.
		sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(AccessToken accessToken, String username) {
		// commit writes synchronously, so getAccessToken sees the new token as soon as this
		// returns.
		sharedPref.edit()
				.putString(TWEET_AUTH_KEY, accessToken.getToken())
				.putString(TWEET_AUTH_SECRET_KEY, accessToken.getTokenSecret())
				.putString(TWEET_USER_NAME, username)
				.commit();
	}

	/**
	 * Null until a token has been stored.
	 */
	public AccessToken getAccessToken() {
		String token = sharedPref.getString(TWEET_AUTH_KEY, null);
		String tokenSecret = sharedPref.getString(TWEET_AUTH_SECRET_KEY, null);
		// Both parts are needed; the stored user name is not read here.
		if (token != null && tokenSecret != null)
			return new AccessToken(token, tokenSecret);
		return null;
	}
}
