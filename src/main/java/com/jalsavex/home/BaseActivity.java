/*
 * Keeps the login state in static fields that every screen reads and writes, and offers one dialog
 * for both logging in and logging out. The logout path turns sharing off in the SettingPref prefs,
 * stops SendLocationService, tells the server, then clears regNumber and name and resets
 * MyWorldHome's login button; MyWorldHome.back decides whether the calling activity closes
 * afterwards.
 */
package com.jalsavex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.jalsavex.info.ContactInfo;
import com.lorrivex.utils.URL;
import com.minedor.LoginActivity;
import com.minedor.WebServiceHelper;

/**
 * Holds the login shared by the home, SOS, Deals and Chat screens.
 */
public class BaseActivity extends Activity {

	/** The logged in user's contact number, null when logged out. */
	public static String regNumber = null;
	/**
	 * The logged in user's name, cleared together with regNumber at logout.
	 */
	public static String name = null;
	/** The list SosActivity shows: "all", "sos" or "follow". */
	public static String type = null;
	/** The contact SosDBHelper.deleteContact removes. */
	public static ContactInfo contactInfo = null;
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/** The chat screen and the conversation list while they are shown, else null. */
	public static Activity chatActivityRef = null;
	public static Activity renviVanRef = null;

	protected boolean settingFlag = false;

	/**
	 * Asks a yes/no question. With login true, yes opens LoginActivity. With login false the
	 * question is the logout one: yes turns location sharing off, stops SendLocationService and
	 * logs out, and home closes when it was left by the back key.
	 */
	public static void askForLogin(final Activity activity, String message, final boolean login) {
		// One handler serves both buttons, so the No answer also reaches the reset of
		// MyWorldHome.back at the end.
		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (login) {
						activity.startActivity(new Intent(activity, LoginActivity.class));
					} else {
						activity.getSharedPreferences("SettingPref", Context.MODE_PRIVATE).edit()
								.putString("send_location", "unchecked").commit();
						activity.stopService(new Intent(activity, SendLocationService.class));
						// Must run before regNumber is cleared below, since it sends the number
						// being logged out.
						new WebServiceHelper(activity).logout(regNumber, URL.logout);
						regNumber = null;
						name = null;
						MyWorldHome.login.setBackgroundResource(R.drawable.login_selector);
						MyWorldHome.signuplater.setVisibility(View.VISIBLE);
						if (MyWorldHome.back)
							activity.finish();
					}
				}
				// Reset after every answer, so a later logout not started by the back key leaves
				// the activity open.
				MyWorldHome.back = false;
			}
		};
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Yes", clickHandler)
				.setNegativeButton("No", clickHandler).show();
	}
}
