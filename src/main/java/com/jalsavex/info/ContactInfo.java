/*
 * A plain holder with public fields; readContacts fills only id, name and the phone numbers in
 * order, so unused slots and the other fields stay null.
 */
package com.jalsavex.info;

import android.net.Uri;

/**
 * One device contact: up to three phone numbers with their types, up to three e-mail ids and a
 * picture.
 */
public class ContactInfo {

	public String id;
	public String name;
	public String phoneNumber1;
	public String phoneNumber2;
	public String phoneNumber3;
	public String ph1type;
	public String ph2type;
	public String ph3type;
	public String emailId1;
	public String emailId2;
	public String emailId3;
	public Uri imageUri;

}
