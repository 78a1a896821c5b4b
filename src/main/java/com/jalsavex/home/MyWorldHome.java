/*
 * Home screen that sends each button to its screen (SOS, deals, chat, login, registration,
 * password pages), runs a sliding banner, asks for a push registration id, and toggles Facebook
 * sign-in. Login state lives in the inherited regNumber and name: onResume repaints the login
 * button and sign-up visibility from them, and every logout path calls WebServiceHelper.logout and
 * clears both. The Facebook token is kept under "access_token" in the "facebook-credentials"
 * preferences. A click either clears it or opens a session, and onResume saves the token once that
 * session comes back opened. The "send_location" value in "SettingPref" decides whether a logout
 * must first be confirmed.
 */
package com.jalsavex.home;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorrivex.DealsHome;
import com.lorrivex.utils.URL;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.renvivan.home.RenviVanActivity;
import com.minedor.ChangePass;
import com.minedor.ForgotPass;
import com.minedor.LoginActivity;
import com.minedor.RegistrationActivity;
import com.minedor.WebServiceHelper;

public class MyWorldHome extends BaseActivity implements OnClickListener {

	private ImageView sos = null;
	private ImageView deals = null;
	private ImageView chat = null;
	/**
	 * Public and static, so they hold the views of the most recently created instance; onResume
	 * and the logout branch repaint them.
	 */
	public static ImageView login = null;
	private TextView changePassword = null;
	private TextView forgotPassword = null;
	private ImageView facebookSignin = null;
	public static boolean back = false;
	public static ImageView signuplater = null;

	private Handler handler = new Handler();
	private ProgressDialog pd = null;
	private SharedPreferences sharedPreferencesSetting = null;
	private Editor editor = null;
	private Intent intent = null;
	private ViewFlipper viewFlipper = null;
	private String access;
	private String gcm_reg_id;
	/**
	 * Sent as the "sender" extra of the push registration request in onCreate.
	 */
	private static final String C2DM_SENDER_ID = "YOUR_C2DM_SENDER_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_world_home);

		System.out.println("-----inside my world home----");
		sharedPreferencesSetting = getApplicationContext()
				.getSharedPreferences("SettingPref",
						Context.MODE_PRIVATE);
		editor = sharedPreferencesSetting.edit();

		sos = (ImageView) findViewById(R.id.sos);
		sos.setOnClickListener(this);

		deals = (ImageView) findViewById(R.id.deals);
		deals.setOnClickListener(this);

		chat = (ImageView) findViewById(R.id.chat);
		chat.setOnClickListener(this);

		login = (ImageView) findViewById(R.id.login);
		login.setOnClickListener(this);

		signuplater = (ImageView) findViewById(R.id.signuplater);
		signuplater.setOnClickListener(this);

		changePassword = (TextView) findViewById(R.id.changePassword);
		changePassword.setOnClickListener(this);

		forgotPassword = (TextView) findViewById(R.id.forgotPassword);
		forgotPassword.setOnClickListener(this);

		facebookSignin = (ImageView) findViewById(R.id.facebookSignin);
		facebookSignin.setOnClickListener(this);

		// starting view flipper
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		// Each slide enters from the right and leaves to the left over 500 ms and the flipper
		// switches every 3000 ms, so a slide sits still for about 2.5 s.
		viewFlipper.setAutoStart(true);
		viewFlipper.setInAnimation(inFromRightAnimation());
		viewFlipper.setOutAnimation(outToLeftAnimation());
		viewFlipper.setFlipInterval(3000);
		viewFlipper.startFlipping();

		// asks the push service for a registration id; SeriousBroadcastReceiver stores the answer
		Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
		register.setPackage("com.google.android.gsf");
		// The "app" extra carries a PendingIntent from this package so the push service can tell
		// which app is registering.
		register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		register.putExtra("sender", C2DM_SENDER_ID);
		startService(register);
	}

	/**
	 * Slides a view from one parent width to the right (+1.0) to its resting place (0.0) in 500
	 * ms, speeding up as it goes.
	 */
	private Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Slides the outgoing view from its place (0.0) to one parent width to the left (-1.0) in 500
	 * ms, matching the incoming slide.
	 */
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Posting to the same main-thread handler runs this after any pending "Loading..." show
		// from the chat click, so a dialog shown just before leaving is still cancelled.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.cancel();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

		// The checks are separate ifs, but v equals at most one of these distinct views, so only
		// one branch runs.
		if (v == sos) {
			intent = new Intent(MyWorldHome.this, SosHomeActivity.class);
			startActivity(intent);
			// Finishing here keeps this screen off the back stack behind the SOS screen.
			finish();
		}

		if (v == deals) {
			Intent dealsIntent = new Intent(MyWorldHome.this, DealsHome.class);
			dealsIntent.putExtra("forward_MainActivity", true);
			startActivity(dealsIntent);
		}

		if (v == chat) {
			// A null regNumber means nobody is logged in, so chat is refused and the user is
			// offered the login screen.
			if (regNumber == null) {
				askForLogin(
						this,
						"You must be logged into My World to chat with other My World users. Would you like to login now?",
						true);
			} else {
				// The dialog is shown through the handler and is dismissed in onStop once
				// RenviVanActivity covers this screen.
				handler.post(new Runnable() {

					@Override
					public void run() {
						pd = ProgressDialog.show(MyWorldHome.this, "",
								"Loading...");
					}
				});
				intent = new Intent(MyWorldHome.this, RenviVanActivity.class);
				startActivity(intent);
			}
		}

		if (v == login) {
			if (regNumber == null) {
				intent = new Intent(MyWorldHome.this, LoginActivity.class);
				// NO_HISTORY drops the login screen from the back stack as soon as the user leaves
				// it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			} else if (regNumber != null
					&& sharedPreferencesSetting.getString(
							"send_location", "--").equals("checked")) {
				askForLogin(
						this,
						"Your Contacts will not be able to follow you if you logout. Want to continue?",
						false);
			} else {
				// Logged in with sharing off: log out on the server, clear the local state, then
				// show the login icon and the sign-up button again.
				new WebServiceHelper(this).logout(regNumber,URL.logout);
				regNumber = null;
				name = null;
				login.setBackgroundResource(R.drawable.login_selector);
				signuplater.setVisibility(View.VISIBLE);
				
			}
		}

		if (v == signuplater) {
			intent = new Intent(MyWorldHome.this, RegistrationActivity.class);
			startActivity(intent);
		}

		if (v == changePassword) {
			intent = new Intent(MyWorldHome.this, ChangePass.class);
			startActivity(intent);
		}

		if (v == forgotPassword) {
			intent = new Intent(MyWorldHome.this, ForgotPass.class);
			startActivity(intent);
		}

		if (v == facebookSignin) {
			System.out.println("facebook login click");
			settingFlag = false;
			SharedPreferences sharedPreferencesfb = getApplicationContext()
					.getSharedPreferences("facebook-credentials", MODE_PRIVATE);
			String accessTokenfb = sharedPreferencesfb.getString(
					"access_token", null);
			// A stored token means the user is signed in, so this click signs out: the icon is
			// reset, stored credentials are cleared and any active session is closed. The local
			// accessTokenfb still holds the old value when it is printed.
			if (accessTokenfb != null) {
				facebookSignin
						.setImageResource(R.drawable.facebook_login_selector);
				ShareOnFacebook shareOnFb = new ShareOnFacebook();
				shareOnFb.clearCredentials(this);
				System.out
						.println("accessTokenfb in facebooksignin after clear "
								+ accessTokenfb);
				// Errors from closing the session are caught so the sign-out click always
				// finishes.
				try {
					Session session = Session.getActiveSession();
					System.out.println("session " + session);
					if (session != null) {
						System.out.println("if(session!=null) facebooksignin "
								+ (session != null));
						session.closeAndClearTokenInformation();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else {
				System.out.println("inside else if(v == facebookSignin)");
				// No stored token: open a new read session. Its callback does nothing; the result
				// arrives through onActivityResult and the token is saved in onResume.
				Session session = new Session(getApplicationContext());
				Session.setActiveSession(session);
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(new FacebookSessionStatusCallback()));
			}
		}
	}

	@Override
	public void onBackPressed() {
		back = true;
		if (regNumber != null
				&& sharedPreferencesSetting.getString(
						"send_location", "--").equals("checked")) {
			askForLogin(
					this,
					"Your Contacts will not be able to follow you if you logout. Want to continue?",
					false);
		} else {
			if (regNumber != null) {
				new WebServiceHelper(this).logout(regNumber,URL.logout);
			}
			regNumber = null;
			name = null;
			finish();
		}
	}

	/**
	 * Session changes are ignored here; onResume reads the token from the active session instead.
	 */
	private class FacebookSessionStatusCallback implements StatusCallback {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		System.out.println("-----inside my world home on resume----");

		// store an opened Facebook session's token, then close the session
		Session session = Session.getActiveSession();
		SharedPreferences sharedPreferencesfb = getApplicationContext()
				.getSharedPreferences("facebook-credentials", MODE_PRIVATE);
		// Only an opened session that has a token is saved. Closing it right away means later
		// clicks see no open session and rely on the stored token alone.
		if (session != null && session.isOpened()) {
			access = session.getAccessToken();
			if (access != null) {
				System.out.println("inside resume if access != null");
				Editor sessionEditor = sharedPreferencesfb.edit();
				sessionEditor.putString("access_token", access);
				sessionEditor.commit();
				session.closeAndClearTokenInformation();
			}
		}

		String accessTokenfb = sharedPreferencesfb.getString(
				"access_token", null);
		System.out.println("accessTokenfb " + accessTokenfb);
		// With no stored token the icon is left as it is.
		if (accessTokenfb != null) {
			facebookSignin
					.setImageResource(R.drawable.facebook_logout_selector);
		}
		// Repainted on every resume so that a login or registration done on another screen shows
		// up when the user returns.
		if (regNumber == null) {
			login.setBackgroundResource(R.drawable.login_selector);
			signuplater.setVisibility(View.VISIBLE);
		} else {
			login.setBackgroundResource(R.drawable.logout_selector);
			signuplater.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result of the Facebook login screen to the active session so the session can
		// finish opening.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}
	
}
