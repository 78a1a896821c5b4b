/*
 * Takes the contact number and the current and new passwords, passes both passwords through
 * StringEncrypter with one key, and hands them to WebServiceHelper.post with the changePassword
 * address. Nothing is checked on the device, so empty fields are encrypted and sent as they are.
 */
package com.minedor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.jalsavex.home.R;
import com.lorrivex.utils.URL;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Changes a user's password; the server's answer is shown in change_pass_message.
 */
public class ChangePass extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_pass);
		findViewById(R.id.submit_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		// A new encrypter is made on each tap, and both passwords use the same key.
		StringEncrypter encrypter = new StringEncrypter("YOUR_ENCRYPTION_KEY");
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// CONTACT, PASSWORD and NEW_PASSWORD are the parameter names handed to
		// WebServiceHelper.post.
		postParams.add(new BasicNameValuePair("CONTACT", ((EditText) findViewById(R.id.contact_edit)).getText().toString()));
		postParams.add(new BasicNameValuePair("PASSWORD",
				encrypter.encrypt(((EditText) findViewById(R.id.curr_pass_edit)).getText().toString())));
		postParams.add(new BasicNameValuePair("NEW_PASSWORD",
				encrypter.encrypt(((EditText) findViewById(R.id.new_pass_edit)).getText().toString())));
		new WebServiceHelper(this).post(URL.changePassword, postParams, R.id.change_pass_message);
	}
}
