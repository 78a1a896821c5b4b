/*
 * Runs the OAuth exchange on a worker thread and reports back through the listener on the thread
 * that built the object. The consumer key and secret are set once in the constructor. A successful
 * token is saved through TwitterSession before the listener hears of it, so the listener may read
 * it from there.
 */
package com.lorrivex.social;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter through OAuth (request token, the sign-in page, access token) and
 * keeps the access token in a TwitterSession.
 */
public class TwitterApp {

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}

	private static final String CALLBACK_URL = "twitterapp://connect";

	private Twitter twitter;
	private TwitterSession session;
	private TwDialogListener listener;
	/**
	 * new Handler() binds to the looper of the constructing thread, so TwitterApp must be built on
	 * the UI thread for the listener calls to land there.
	 */
	private Handler handler = new Handler();

	public TwitterApp(Activity context, String consumerKey, String secretKey) {
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(consumerKey, secretKey);
		session = new TwitterSession(context);
	}

	public void setListener(TwDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Gets a request token, exchanges it for an access token and stores that, off the UI thread;
	 * the listener hears the outcome on the UI thread.
	 */
	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				try {
					RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					// the sign-in page sends the user on to the callback, with the verifier
					HttpURLConnection page = (HttpURLConnection) new URL(requestToken.getAuthorizationURL()).openConnection();
					// Redirects are not followed, so the Location header of the reply can be read
					// here.
					page.setInstanceFollowRedirects(false);
					String verifier = Uri.parse(page.getHeaderField("Location")).getQueryParameter("oauth_verifier");
					final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					session.storeAccessToken(accessToken, accessToken.getScreenName());
					handler.post(new Runnable() {
						public void run() {
							// The listener must be set before authorize, since both paths call it
							// without a check.
							listener.onComplete(accessToken.getScreenName());
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							listener.onError(e.getMessage());
						}
					});
				}
			}
		}.start();
	}
}
