package com.lorrivex.social;

import android.app.Activity;
import android.os.Handler;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter through OAuth and keeps the access token in a TwitterSession.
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
					final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken);
					session.storeAccessToken(accessToken, accessToken.getScreenName());
					handler.post(new Runnable() {
						public void run() {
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
