/*
 * Reads the contact number and password on submit and adds the push registration id stored under
 * registration_id in the iChatPref preferences. WebServiceHelper.login receives all three together
 * with URL.login.
 */
package com.minedor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.jalsavex.home.R;
import com.lorrivex.utils.URL;

/**
 * Logs in with contact number and password; WebServiceHelper shows a failure in login_message or
 * closes this screen.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		findViewById(R.id.submit_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		String contact = ((EditText) findViewById(R.id.contact_edit)).getText().toString();
		String password = ((EditText) findViewById(R.id.pass_edit)).getText().toString();
		// Falls back to an empty id when none has been stored yet, so the login request is still
		// sent.
		String registrationId = getSharedPreferences("iChatPref", MODE_PRIVATE).getString("registration_id", "");
		new WebServiceHelper(this).login(contact, password, registrationId, URL.login);
	}
}
