/*
 * Shows one contact list whose source and tap action depend on the type, taken from the intent's
 * "type" extra or else from BaseActivity.type. The "all" list comes from the device's phone
 * contacts, the others from SosDBHelper. Labels are built in the same order as the contact list,
 * so a tap's position picks its ContactInfo. Saving and removing go through SosDBHelper, and a
 * removal reloads the list.
 */
package com.jalsavex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsavex.data.SosDBHelper;
import com.jalsavex.info.ContactInfo;

import java.util.ArrayList;

/**
 * One list for three types: "all" lists the device contacts and stores a picked one as an SOS
 * contact, "sos" lists the SOS contacts and removes a picked one, "follow" lists the SOS contacts,
 * who follow the user while location sharing is on.
 */
public class SosActivity extends Activity implements AdapterView.OnItemClickListener {

	private String type;
	private ArrayList<ContactInfo> contacts;
	private SosDBHelper sosdb = new SosDBHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_layout);
		type = getIntent().getStringExtra("type");
		if (type == null)
			type = BaseActivity.type;
		((TextView) findViewById(R.id.title)).setText(type.equals("all") ? "All Contacts"
				: type.equals("sos") ? "SOS Contacts" : "Your SOS contacts follow you while location sharing is on");
		((ListView) findViewById(R.id.listView)).setOnItemClickListener(this);
		showContacts();
	}

	private void showContacts() {
		// Reloaded on every call, so after a removal the labels and contacts stay in step.
		contacts = type.equals("all") ? readContacts(this) : sosdb.getContactInfos(this, sosdb);
		ArrayList<String> labels = new ArrayList<String>();
		for (ContactInfo contact : contacts) {
			String label = contact.name;
			for (String number : new String[] { contact.phoneNumber1, contact.phoneNumber2, contact.phoneNumber3 })
				if (number != null && !number.equals("null"))
					label += "\n" + number;
			labels.add(label);
		}
		((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, labels));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ContactInfo contact = contacts.get(position);
		// "follow" matches neither branch, so taps on that list do nothing.
		if (type.equals("all")) {
			final View numbers = getLayoutInflater().inflate(R.layout.contact_detail, null);
			final CheckBox[] boxes = { (CheckBox) numbers.findViewById(R.id.checkbox1),
					(CheckBox) numbers.findViewById(R.id.checkbox2), (CheckBox) numbers.findViewById(R.id.checkbox3) };
			String[] phones = { contact.phoneNumber1, contact.phoneNumber2, contact.phoneNumber3 };
			for (int i = 0; i < 3; i++) {
				boxes[i].setText(phones[i]);
				// A contact with fewer than three numbers gets its spare boxes hidden, so they
				// stay unchecked and insertContact is told false for them.
				boxes[i].setVisibility(phones[i] == null ? View.GONE : View.VISIBLE);
			}
			new AlertDialog.Builder(this).setTitle(contact.name).setView(numbers)
					.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String status = sosdb.insertContact(SosActivity.this, sosdb, contact, boxes[0].isChecked(),
									boxes[1].isChecked(), boxes[2].isChecked());
							Toast.makeText(SosActivity.this, "SOS contact " + status, Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton("Cancel", null).show();
		} else if (type.equals("sos")) {
			new AlertDialog.Builder(this).setMessage("Remove " + contact.name + " from SOS contacts?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// deleteContact takes its contact from BaseActivity.contactInfo, not
							// from an argument, so this must be set before the call.
							BaseActivity.contactInfo = contact;
							sosdb.deleteContact(SosActivity.this, sosdb);
							showContacts();
						}
					}).setNegativeButton("No", null).show();
		}
	}

	/**
	 * The device contacts that have phone numbers, by name, each with its first three numbers.
	 */
	public static ArrayList<ContactInfo> readContacts(Context context) {
		ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
		// Sorted by name and then by contact id so all rows of one contact come together; the loop
		// below relies on that to group them.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME + " ASC, " + Phone.CONTACT_ID);
		ContactInfo contact = null;
		while (cursor.moveToNext()) {
			// A new ContactInfo begins whenever the id changes: rows (7, Ann, 111), (7, Ann, 222),
			// (9, Bob, 333) give Ann with 111 and 222 and Bob with 333. Two people with the same
			// name stay apart, since ids are compared and not names.
			if (contact == null || !contact.id.equals(cursor.getString(0))) {
				contact = new ContactInfo();
				contact.id = cursor.getString(0);
				contact.name = cursor.getString(1);
				list.add(contact);
			}
			// Each number fills the first empty slot; a fourth or later number of one contact is
			// dropped.
			if (contact.phoneNumber1 == null)
				contact.phoneNumber1 = cursor.getString(2);
			else if (contact.phoneNumber2 == null)
				contact.phoneNumber2 = cursor.getString(2);
			else if (contact.phoneNumber3 == null)
				contact.phoneNumber3 = cursor.getString(2);
		}
		cursor.close();
		return list;
	}
}
