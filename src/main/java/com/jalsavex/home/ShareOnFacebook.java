/*
 * Clears every key of the prefs file that FacebookSupport reads its token from, so its next login
 * signs in afresh.
 */
package com.jalsavex.home;

import android.content.Context;

/**
 * Forgets the Facebook token that MyWorldHome stores on sign-in.
 */
public class ShareOnFacebook {

	public void clearCredentials(Context context) {
		context.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
