/*
 * Builds the list from the device contacts returned by SosActivity.readContacts, with one map per
 * contact holding the name and, until a message arrives, the first number. rows stays
 * index-aligned with contacts, so both a click and an incoming message find a contact's row by
 * position. The instance registers itself in BaseActivity.renviVanRef, and the static
 * updateMessageFromBroadcast reaches its lists and adapter through it, doing the work on the UI
 * thread.
 */
package com.renvivan.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;
import com.jalsavex.home.SosActivity;
import com.jalsavex.info.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The conversations: one row per device contact with a phone number, showing the latest message.
 * Tapping a row opens the chat with that contact's first number, dashes and spaces stripped as a
 * push carries it. The list follows new messages from its creation to its end, even under a chat.
 */
public class RenviVanActivity extends Activity implements AdapterView.OnItemClickListener {

	private ArrayList<ContactInfo> contacts;
	private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.renvivan);
		contacts = SosActivity.readContacts(this);
		for (ContactInfo contact : contacts) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", contact.name);
			row.put("message", contact.phoneNumber1);
			rows.add(row);
		}
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] { "name", "message" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		ListView list = (ListView) findViewById(R.id.listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		BaseActivity.renviVanRef = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseActivity.renviVanRef = null;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ChatActivity.class);
		// Stripping the number makes the chat partner match the number as a push carries it; for
		// example, "12-34 5" becomes "12345".
		intent.putExtra("reciever", plain(contacts.get(position).phoneNumber1));
		startActivity(intent);
	}

	/**
	 * Shows message on the row of the contact with the number reciever (dashes and spaces aside),
	 * marked "New" when unread.
	 */
	public static void updateMessageFromBroadcast(final String message, final String reciever, final boolean unread) {
		// Relies on renviVanRef being set, which holds from onCreate until onDestroy.
		final RenviVanActivity activity = (RenviVanActivity) BaseActivity.renviVanRef;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < activity.contacts.size(); i++) {
					ContactInfo contact = activity.contacts.get(i);
					// All three numbers are compared, so a message to any of a contact's numbers
					// updates that contact's row. Every matching contact is updated, not only the
					// first one.
					for (String number : new String[] { contact.phoneNumber1, contact.phoneNumber2, contact.phoneNumber3 }) {
						if (number != null && plain(number).equals(plain(reciever)))
							activity.rows.get(i).put("message", (unread ? "New: " : "") + message);
					}
				}
				// A single refresh after the loop redraws every changed row.
				activity.adapter.notifyDataSetChanged();
			}
		});
	}

	private static String plain(String number) {
		// Removes every dash and space but keeps other characters, so "+1 555" and "1555" still
		// don't match.
		return number.replaceAll("-", "").replaceAll(" ", "");
	}
}
