/*
 * Stores emergency contacts in the SOS_CONTACTS table of a local SQLite database and reads them
 * back as ContactInfo objects or as a flat list of phone numbers. Every public method opens its
 * own handle through createDatabaseSos, keeps it and any cursor in the shared fields, and closes
 * them in a finally block, so no handle survives between calls. Rows are matched by the text form
 * of the contact id, and the write methods return "success" or "failed" instead of throwing.
 */
package com.jalsavex.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jalsavex.home.BaseActivity;
import com.jalsavex.info.ContactInfo;

import java.util.ArrayList;

public class SosDBHelper extends Activity {

	private SQLiteDatabase sqlitedb = null;
	private Cursor cursor = null;
	/**
	 * Column order here fixes the positions that getContactInfos reads by index: 0 ID, 1 NAME, 2
	 * to 4 the phones, 8 IMAGE.
	 */
	private String createContactQuery = "create table if not exists SOS_CONTACTS"
			+ "(ID text, NAME text, PHONE_NO_1 text, PHONE_NO_2 text, PHONE_NO_3 text, EMAIL_ID_1 text, EMAIL_ID_2 text, EMAIL_ID_3 text, IMAGE text);";
	private String DATABASE_NAME = "sos.db";

	/**
	 * Opens sos.db through the given context, creating the file if it is missing, and keeps the
	 * handle in sqlitedb; the caller must close it.
	 */
	public SQLiteDatabase createDatabaseSos(ContextWrapper c) {
		sqlitedb = c.openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
		return sqlitedb;
	}

	/**
	 * The three flags pick which of the contact's phone numbers are stored; with check1 true and
	 * the others false, only PHONE_NO_1 gets the contact's number.
	 */
	public String insertContact(ContextWrapper c, SosDBHelper sosHelper, ContactInfo contactInfo, boolean check1, boolean check2, boolean check3) {
		String status = "failed";
		String phoneNumber1 = null;
		String phoneNumber2 = null;
		String phoneNumber3 = null;
		if (check1) {
			System.out.println("check1 "+check1);
			phoneNumber1 = contactInfo.phoneNumber1;
		}
		if (check2) {
			System.out.println("check2 "+check2);
			phoneNumber2 = contactInfo.phoneNumber2;
		}
		if (check3) {
			System.out.println("check3 "+check3);
			phoneNumber3 = contactInfo.phoneNumber3;
		}
		// The table is created only on insert, so reading methods called before the first insert
		// throw inside their try blocks and return an empty list or "failed".
		sqlitedb = sosHelper.createDatabaseSos(c);
		try {
			sqlitedb.execSQL(createContactQuery);
			// Values are stored as their string form, so missing ones become the text "null"
			String query = "insert into SOS_CONTACTS(ID, NAME, PHONE_NO_1, PHONE_NO_2, PHONE_NO_3, EMAIL_ID_1, EMAIL_ID_2, EMAIL_ID_3, IMAGE) values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
			sqlitedb.execSQL(query, new Object[] { String.valueOf(contactInfo.id), String.valueOf(contactInfo.name),
					String.valueOf(phoneNumber1), String.valueOf(phoneNumber2), String.valueOf(phoneNumber3),
					String.valueOf(contactInfo.emailId1), String.valueOf(contactInfo.emailId2),
					String.valueOf(contactInfo.emailId3), String.valueOf(contactInfo.imageUri) });
			status = "success";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlitedb != null)
				sqlitedb.close();
		}
		return status;
	}
	
	/**
	 * Rewrites only NAME and the three phone columns of the row whose ID matches; unchecked
	 * numbers become SQL NULL here, not the text insertContact writes. An id with no row changes
	 * nothing yet still yields "success".
	 */
	public String updateSos(ContextWrapper c, SosDBHelper helper, ContactInfo ci, boolean check1, boolean check2, boolean check3) {
		String status = "failed";
		
		String phoneNumber1 = null;
		String phoneNumber2 = null;
		String phoneNumber3 = null;
		if (check1) {
			System.out.println("check1 "+check1);
			phoneNumber1 = ci.phoneNumber1;
		}
		if (check2) {
			System.out.println("check2 "+check2);
			phoneNumber2 = ci.phoneNumber2;
		}
		if (check3) {
			System.out.println("check3 "+check3);
			phoneNumber3 = ci.phoneNumber3;
		}
		
		this.sqlitedb = helper.createDatabaseSos(c);
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("NAME", ci.name);
			contentValues.put("PHONE_NO_1", phoneNumber1);
			contentValues.put("PHONE_NO_2", phoneNumber2);
			contentValues.put("PHONE_NO_3", phoneNumber3);
			this.sqlitedb.update("SOS_CONTACTS", contentValues, "ID = ?", new String[] { String.valueOf(ci.id) });
			status = "success";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (this.sqlitedb != null)
				this.sqlitedb.close();
		}
		return status;
	}
	
	/**
	 * Deletes the row of the contact held in BaseActivity.contactInfo, not a passed-in one; if
	 * that field is null, the exception is caught and "failed" is returned.
	 */
	public String deleteContact(ContextWrapper c, SosDBHelper helper) {
		String status = "failed";
		this.sqlitedb = helper.createDatabaseSos(c);
		try {
			String query = "delete from SOS_CONTACTS where ID=?";
			this.sqlitedb.execSQL(query, new Object[] { String.valueOf(BaseActivity.contactInfo.id) });
			status = "success";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (this.sqlitedb != null)
				this.sqlitedb.close();
		}
		return status;
	}
	
	public ArrayList<ContactInfo> getContactInfos(ContextWrapper c, SosDBHelper helper) {
		ArrayList<ContactInfo> arrayList = new ArrayList<ContactInfo>();
		this.sqlitedb = helper.createDatabaseSos(c);
		try {
			this.cursor = this.sqlitedb.rawQuery("select * from SOS_CONTACTS ;", null);
			// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			this.cursor.moveToFirst();
			while (!this.cursor.isAfterLast()) {
				ContactInfo info = new ContactInfo();
				info.id = this.cursor.getString(0);
				info.name = this.cursor.getString(1);
				info.phoneNumber1 = this.cursor.getString(2);
				info.phoneNumber2 = this.cursor.getString(3);
				info.phoneNumber3 = this.cursor.getString(4);
				// An image value that fails to parse is logged, and the contact is still added
				// without an image.
				try {
					info.imageUri = Uri.parse(this.cursor.getString(8));
				} catch (Exception e) {
					e.printStackTrace();
				}
				arrayList.add(info);
				this.cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (this.sqlitedb != null)
				this.sqlitedb.close();
			if (this.cursor != null)
				this.cursor.close();
		}
		return arrayList;
	}

	public ArrayList<String> getSosNumbers(ContextWrapper c, SosDBHelper sosHelper) {
		ArrayList<String> numbers = new ArrayList<String>();
		sqlitedb = sosHelper.createDatabaseSos(c);
		try {
			cursor = sqlitedb.rawQuery("select PHONE_NO_1, PHONE_NO_2, PHONE_NO_3 from SOS_CONTACTS ;", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String temp = cursor.getString(0); 
				// Skips SQL NULL from updateSos, empty strings and the text "null" from
				// insertContact, so only real numbers from every row's three columns are
				// collected, in row order.
				if (temp != null && !temp.equals("null") && !temp.equals("")) {
					numbers.add(cursor.getString(0));
				}
				temp = cursor.getString(1); 
				if (temp != null && !temp.equals("null") && !temp.equals("")) {
					numbers.add(temp);
				}
				temp = cursor.getString(2); 
				if (temp != null && !temp.equals("null") && !temp.equals("")) {
					numbers.add(temp);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlitedb != null)
				sqlitedb.close();
			if (cursor != null)
				cursor.close();
		}
		return numbers;
	}

}
