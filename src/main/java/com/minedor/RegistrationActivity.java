/*
 * Collects name, contact, email and password from the form when submit is tapped. The password is
 * encrypted with StringEncrypter, and the stored push registration id is added as DEVICE_ID.
 * WebServiceHelper then posts the pairs to URL.register and shows the reply in the result view.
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
 * Signs a new user up; the server's answer is shown in result.
 */
public class RegistrationActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration);
		findViewById(R.id.submit_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("USER_NAME", ((EditText) findViewById(R.id.name_edit)).getText().toString()));
		postParams.add(new BasicNameValuePair("CONTACT", ((EditText) findViewById(R.id.contact_edit)).getText().toString()));
		postParams.add(new BasicNameValuePair("EMAIL", ((EditText) findViewById(R.id.email_edit)).getText().toString()));
		// encrypt returns null when encryption fails, and that null then becomes the PASSWORD
		// value. The same password always yields the same encrypted text.
		postParams.add(new BasicNameValuePair("PASSWORD", new StringEncrypter("YOUR_ENCRYPTION_KEY")
				.encrypt(((EditText) findViewById(R.id.pass_edit)).getText().toString())));
		// This is the same iChatPref registration_id that login sends, and it is empty when none
		// is stored.
		postParams.add(new BasicNameValuePair("DEVICE_ID",
				getSharedPreferences("iChatPref", MODE_PRIVATE).getString("registration_id", "")));
		new WebServiceHelper(this).post(URL.register, postParams, R.id.result);
	}
}
