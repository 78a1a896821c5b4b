/*
 * Shared helpers for the Robolectric tests. When the class loads, SERVER settles a single base
 * URL: it takes the "myworld.server" property if set, otherwise starts a local server from stub
 * data. It then points the Facebook graph and twitter4j endpoint properties at that URL. held and
 * holds read the server's recorded state over HTTP. until pumps the main looper while polling a
 * condition, and answer and signIn complete dialogs and the Facebook login activity. addContact
 * registers the in-memory Contacts provider once per run and inserts one phone row per number.
 */
package com.jalsavex.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share: the replacement server (one per JVM, on a free port, with every address
 * setting pointed at it), a way to wait for the app, and a contacts provider.
 */
public class TestSupport {

	/**
	 * A static initialiser runs once per class loader, so every test class that reads SERVER
	 * shares one server and one set of properties.
	 */
	public static final String SERVER = server();

	/**
	 * The server at the setting "myworld.server", else a new one here; the Facebook and twitter4j
	 * settings follow it.
	 */
	private static String server() {
		try {
			// A server is started only when no address is configured; it is asked for port 0, and
			// the URL uses whatever port() reports back.
			if (System.getProperty("myworld.server") == null)
				System.setProperty("myworld.server",
						"http://localhost:" + server.MyWorldServer.start(0, "stubs/server/deals.tsv").port());
		} catch (Exception e) {
			// A failure here fails the class's static initialisation: the first use gets
			// ExceptionInInitializerError, and later uses get NoClassDefFoundError.
			throw new IllegalStateException(e);
		}
		String base = System.getProperty("myworld.server");
		System.setProperty("facebook.graph", base + "/graph/");
		System.setProperty("twitter4j.restBaseURL", base + "/twitter/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/twitter/oauth/access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/twitter/oauth/authorize");
		return base;
	}

	/** What the server holds of one kind: users, messages, locations, mails, tweets or feed. */
	public static JSONArray held(String kind) throws Exception {
		// Each call fetches the whole /held document again with no caching, so a polling loop
		// always sees the server's latest state.
		InputStream in = new java.net.URL(SERVER + "/held").openStream();
		// The "\A" delimiter makes the whole stream one token, so next() returns the full body; an
		// empty body makes next() throw.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// getJSONArray throws a JSONException if the document has no array under that kind.
		return new JSONObject(body).getJSONArray(kind);
	}

	/** Whether the server holds an item of that kind whose key has that value. */
	public static boolean holds(String kind, String key, String value) throws Exception {
		JSONArray list = held(kind);
		// optString gives "" when an item has no such key, so the key's absence never matches a
		// non-empty value; value itself must be non-null.
		for (int i = 0; i < list.length(); i++)
			if (value.equals(list.getJSONObject(i).optString(key)))
				return true;
		return false;
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void until(Callable<Boolean> done) throws Exception {
		// There are 1000 rounds with a 10 ms sleep each, about ten seconds of sleeping in all. The
		// looper is idled before each check, so a condition that pending tasks already satisfy
		// returns without sleeping.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(10);
		}
		// This is an AssertionError so JUnit reports the wait as a test failure and not as an
		// error.
		throw new AssertionError("timed out");
	}

	/** Answers the latest alert dialog with one of its buttons. */
	public static void answer(int button) {
		// button is a DialogInterface constant such as BUTTON_POSITIVE; the idle afterwards runs
		// whatever the click handler posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the Facebook sign-in screen that the covered activity started, and hands its result back
	 * as the system would: the activity is paused while covered and resumed after the result.
	 */
	public static void signIn(ActivityController<? extends Activity> covered) {
		// The order follows a real result round trip. The caller is paused first, then its
		// recorded for-result intent is taken and the login activity runs a full setup. Its result
		// code and data are delivered back to the caller, and only then is the caller resumed.
		covered.pause();
		ShadowActivity.IntentForResult started = shadowOf(covered.get()).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(com.facebook.LoginActivity.class, started.intent).setup().get();
		shadowOf(covered.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		covered.resume();
	}

	/** Registers a contacts provider and adds one contact to it with the given numbers. */
	public static void addContact(String id, String name, String... numbers) {
		// A null client means no provider is registered for the contacts authority yet.
		// Registering only then keeps a single provider, and so a single set of rows, across
		// repeated calls; an existing client is closed at once.
		ContentProviderClient provider = RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(ContactsContract.AUTHORITY);
		if (provider == null)
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		else
			provider.close();
		// Each number becomes its own data row sharing the contact's id and name, so two numbers
		// give two rows; no numbers adds nothing.
		for (String number : numbers) {
			ContentValues values = new ContentValues();
			values.put(Phone.CONTACT_ID, id);
			values.put(Phone.DISPLAY_NAME, name);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
		}
	}

	/** The device's contacts: contacts and their phone rows, read the way the app reads them. */
	public static class Contacts extends ContentProvider {
		/**
		 * The database is in memory and belongs to this provider instance, so rows last only as
		 * long as the provider does.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names match the ContactsContract keys: Phone.CONTACT_ID is contact_id,
			// DISPLAY_NAME is display_name, NUMBER is data1 and TYPE is data2.
			db.execSQL("create table data (_id integer primary key, contact_id text, display_name text, data1 text, data2 integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Contacts.CONTENT_URI reads a grouped subquery that gives one row per contact_id with
			// has_phone_number fixed at '1'; every other URI, Phone.CONTENT_URI included, reads
			// the data rows directly. A contact with two numbers therefore shows up once in the
			// first and twice in the second.
			String table = uri.equals(ContactsContract.Contacts.CONTENT_URI)
					? "(select contact_id as _id, display_name, '1' as has_phone_number from data group by contact_id)" : "data";
			return db.query(table, projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert goes into data whatever the URI. The new row id is appended to the URI,
			// and a failed insert appends -1.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
