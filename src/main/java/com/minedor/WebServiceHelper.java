/*
 * Sends login, logout and generic form requests as HTTP POSTs on background threads, using Android
 * AsyncTask with a RestClient for the network call. Each task shows a modal progress dialog in
 * onPreExecute, posts in doInBackground, then dismisses the dialog and updates the activity given
 * to the constructor in onPostExecute. All three tasks keep their dialog in the shared progress
 * field, so the dialog dismissed is whichever was shown last. A network failure becomes a null
 * answer, which the result handlers catch while parsing.
 */
package com.minedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorrivex.utils.RestClient;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.MyWorldHome;
import com.jalsavex.home.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WebServiceHelper {

	ProgressDialog progress;
	Activity activity;
	Dialog dialog;
	/**
	 * Set by each LoginUser constructor and sent as DEVICE_ID.
	 */
	String gcm_reg_id;

	public WebServiceHelper(Activity activity) {
		this.activity = activity;
	}
	
	public void login(String contact, String password, String gcm_reg, String url) {
		new LoginUser(contact, password, gcm_reg).execute(url);
	}
	
	public void logout(String contact, String url) {
		new LogoutUser(contact).execute(url);
	}

	/**
	 * Posts a form and shows the "message" of the server's answer in the view messageId.
	 */
	public void post(String url, ArrayList<NameValuePair> params, int messageId) {
		new PostForm(params, messageId).execute(url);
	}

	private class LoginUser extends AsyncTask<String, Void, String> {

		String contact;
		String password;
		String encryptedPassword;

		public LoginUser(String no, String pass, String reg) {
			contact = no;
			password = pass;
			gcm_reg_id = reg;
		}

		@Override
		protected String doInBackground(String... urls) {

			// The password is encrypted with StringEncrypter before it goes into the form; the
			// plain value is not posted.
			StringEncrypter encrypter = new StringEncrypter("YOUR_ENCRYPTION_KEY");
			encryptedPassword = encrypter.encrypt(password);

			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("CONTACT", contact));
			postParams.add(new BasicNameValuePair("PASSWORD", encryptedPassword));
			postParams.add(new BasicNameValuePair("DEVICE_ID", gcm_reg_id));

			String json = null;
			RestClient rc;
			try {
				rc = new RestClient(urls[0]);
				rc.addParams(postParams);
				json = rc.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView)activity.findViewById(R.id.login_message)).setVisibility(View.GONE);
			progress = ProgressDialog.show(activity, "Authenticating User", "Please, wait...!", true);
		}

		@Override
		protected void onPostExecute(String json) {
			try {
				// Dismissed before parsing, so the dialog goes away even when the answer cannot be
				// read.
				progress.dismiss();
				Log.e("json", String.valueOf(json));
				JSONObject obj = new JSONObject(json);
				JSONObject user_obj = null;
				// A result of "0" shows the failure text; "1" or "2" copies the user's contact and
				// name into BaseActivity's static fields and closes the activity; any other value
				// only dismisses the dialog.
				if (obj.getString("result").equals("0")) {
					((TextView)activity.findViewById(R.id.login_message)).setVisibility(View.VISIBLE);
					((TextView)activity.findViewById(R.id.login_message)).setText("Authentication failed.");
				} else if (obj.getString("result").equals("1") || obj.getString("result").equals("2")) {
					user_obj = obj.getJSONObject("USER");
					BaseActivity.regNumber = user_obj.getString("CONTACT");
					BaseActivity.name = user_obj.getString("USER_NAME");
					activity.finish();
				}
			} catch (Exception e) {
				// No answer or an unreadable one: the activity stays open and says so.
				e.printStackTrace();
				((TextView)activity.findViewById(R.id.login_message)).setVisibility(View.VISIBLE);
				((TextView)activity.findViewById(R.id.login_message)).setText("Login failed, please try again.");
			}
		}
	}
	
	private class LogoutUser extends AsyncTask<String, Void, String> {

		String contact;

		public LogoutUser(String no) {
			contact = no;
		}

		@Override
		protected String doInBackground(String... urls) {

			ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("CONTACT", contact));

			String json = null;
			RestClient rc;
			try {
				rc = new RestClient(urls[0]);
				rc.addParams(postParams);
				json = rc.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(activity, "Logout", "Please, wait...!", true);
		}

		@Override
		protected void onPostExecute(String json) {
			Intent intent;
			try {
				Log.e("Logout result", String.valueOf(json));
				progress.dismiss();
				// The local session is cleared before the answer is parsed, so the user is signed
				// out on the device whatever the server returns.
				BaseActivity.regNumber = null;
				BaseActivity.name = null;
				JSONObject obj = new JSONObject(json);
				if (!obj.getString("result").equals("0") && !obj.getString("result").equals("1")) {
					obj.getString("result").equals("2");
				}
				// The home screen opens only if the answer parses and has a result field;
				// otherwise the exception is logged and the current activity stays shown.
				intent = new Intent(activity, MyWorldHome.class);
				// NEW_TASK with CLEAR_TOP brings the home activity to the top of its task,
				// clearing activities above an existing instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class PostForm extends AsyncTask<String, Void, String> {

		ArrayList<NameValuePair> params;
		int messageId;

		public PostForm(ArrayList<NameValuePair> params, int messageId) {
			this.params = params;
			this.messageId = messageId;
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				RestClient rc = new RestClient(urls[0]);
				rc.addParams(params);
				// Any exception here returns null, which makes the parse in onPostExecute fail and
				// leaves the message view unchanged.
				return rc.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(activity, "", "Please, wait...!", true);
		}

		@Override
		protected void onPostExecute(String json) {
			progress.dismiss();
			// messageId must name a TextView in the activity, and the server's JSON must have a
			// "message" field, or the view keeps its old text.
			try {
				((TextView)activity.findViewById(messageId)).setText(new JSONObject(json).getString("message"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
