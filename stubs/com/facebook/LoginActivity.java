/*
 * Stand-in for the Facebook SDK's sign-in screen (a sign-in service, not rebuilt): it signs in at
 * once and finishes with RESULT_OK; Session.onActivityResult then opens the session.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
