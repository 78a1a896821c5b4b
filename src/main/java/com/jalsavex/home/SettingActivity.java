/*
 * Loads the three SOS texts and the sharing flag from SettingPref into the form; on Save it writes
 * them back, starts or stops SendLocationService to match, and closes. The flag is stored as the
 * text "checked" or "unchecked", the same key BaseActivity sets to "unchecked" at logout.
 */
package com.jalsavex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the SOS texts sent by SMS, Twitter and Facebook, and location sharing, in prefs
 * SettingPref.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	private SharedPreferences sharedPreferencesSetting;
	private EditText sms, tw, fb;
	private CheckBox sendLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		sharedPreferencesSetting = getSharedPreferences("SettingPref", Context.MODE_PRIVATE);
		sms = (EditText) findViewById(R.id.smsText);
		tw = (EditText) findViewById(R.id.twText);
		fb = (EditText) findViewById(R.id.fbText);
		sendLocation = (CheckBox) findViewById(R.id.sendLocation);
		sms.setText(sharedPreferencesSetting.getString("sms", ""));
		tw.setText(sharedPreferencesSetting.getString("tw", ""));
		fb.setText(sharedPreferencesSetting.getString("fb", ""));
		// Only the exact text "checked" ticks the box; with nothing saved, the "--" default leaves
		// it clear.
		sendLocation.setChecked(sharedPreferencesSetting.getString("send_location", "--").equals("checked"));
		findViewById(R.id.save).setOnClickListener(this);
	}

	/**
	 * Saves the settings. Sharing on starts SendLocationService for a logged in user; off stops it.
	 */
	public void onClick(View v) {
		// commit writes synchronously, so the prefs hold the new values before the service is
		// started or stopped.
		sharedPreferencesSetting.edit().putString("sms", sms.getText().toString())
				.putString("tw", tw.getText().toString()).putString("fb", fb.getText().toString())
				.putString("send_location", sendLocation.isChecked() ? "checked" : "unchecked").commit();
		Intent service = new Intent(this, SendLocationService.class);
		// Unticked stops the service whatever the login; ticked while logged out only saves the
		// choice and starts no service.
		if (!sendLocation.isChecked()) {
			stopService(service);
		} else if (BaseActivity.regNumber != null) {
			startService(service);
		}
		Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
		finish();
	}
}
