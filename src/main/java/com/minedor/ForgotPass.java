/*
 * Reads the contact and email fields when the submit button is tapped and sends them as a form
 * post. WebServiceHelper posts them to URL.forgotPassword and shows the reply in the
 * send_pass_message view. Nothing is kept between taps.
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
 * Asks the server to mail a forgotten password; its answer is shown in send_pass_message.
 */
public class ForgotPass extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgot_pass);
		findViewById(R.id.submit_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("CONTACT", ((EditText) findViewById(R.id.contact_edit)).getText().toString()));
		postParams.add(new BasicNameValuePair("EMAIL", ((EditText) findViewById(R.id.email_edit)).getText().toString()));
		// Each tap builds its own helper and request. Empty fields are sent as empty strings.
		new WebServiceHelper(this).post(URL.forgotPassword, postParams, R.id.send_pass_message);
	}
}
