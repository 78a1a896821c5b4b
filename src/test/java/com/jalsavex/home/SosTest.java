/*
 * Robolectric tests for the SOS features: picking SOS contacts into SosDBHelper and keeping them
 * in step with the device, and sending the SOS by SMS, tweet and wall post. They also cover the
 * settings that hold those texts, location sharing through SendLocationService, and the Bluetooth
 * disconnect that starts MyService. Device contacts come from TestSupport.addContact, the social
 * and location posts go to TestSupport.SERVER and are checked with holds and held, and work off
 * the main thread is awaited with until. Each test starts logged out, with no SMS recorded.
 */
package com.jalsavex.home;

import static com.jalsavex.home.TestSupport.addContact;
import static com.jalsavex.home.TestSupport.answer;
import static com.jalsavex.home.TestSupport.held;
import static com.jalsavex.home.TestSupport.holds;
import static com.jalsavex.home.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalsavex.data.SosDBHelper;
import com.jalsavex.info.ContactInfo;
import com.lorrivex.social.TwitterApp;
import com.lorrivex.social.TwitterSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SosTest {

	static final String SERVER = TestSupport.SERVER;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * insertContact, getSosNumbers and getContactInfos take the application and this helper itself
	 * as their first two arguments.
	 */
	final SosDBHelper sosdb = new SosDBHelper();

	/** A geocoder that finds an address for every place. */
	@Implements(Geocoder.class)
	public static class AnsweringGeocoder {
		/**
		 * Every point resolves to the same three-line address. The SOS text joins the first two
		 * lines with a space and adds the third after a comma.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.UK);
			address.setAddressLine(0, "12 High Street");
			address.setAddressLine(1, "London");
			address.setAddressLine(2, "UK");
			return Collections.singletonList(address);
		}
	}

	@Before
	public void loggedOutAndNoSmsYet() {
		BaseActivity.regNumber = null;
		BaseActivity.name = null;
		// Cleared so that lastSms starts out null and until waits for this test's text.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/**
	 * Builds a contact with up to three numbers. Slots beyond those given stay null, and the SOS
	 * store skips them as missing.
	 */
	private ContactInfo contact(String id, String name, String... numbers) {
		ContactInfo contact = new ContactInfo();
		contact.id = id;
		contact.name = name;
		contact.phoneNumber1 = numbers[0];
		contact.phoneNumber2 = numbers.length > 1 ? numbers[1] : null;
		contact.phoneNumber3 = numbers.length > 2 ? numbers[2] : null;
		return contact;
	}

	/**
	 * Stores the SOS text under sms and derives distinct tweet and wall texts from it, so each
	 * channel's output can be told apart.
	 */
	private void sosTexts(String sms) {
		app.getSharedPreferences("SettingPref", Context.MODE_PRIVATE).edit().putString("sms", sms)
				.putString("tw", sms + " (tweet)").putString("fb", sms + " (wall)").commit();
	}

	/** Signs in to Twitter through the app's TwitterApp, against the replacement server. */
	private void twitterToken(android.app.Activity activity) throws Exception {
		final TwitterSession session = new TwitterSession(activity);
		TwitterApp twitter = new TwitterApp(activity, BaseActivity.CONSUMER_KEY, BaseActivity.CONSUMER_SECRET);
		twitter.setListener(new TwitterApp.TwDialogListener() {
			public void onComplete(String value) {
			}

			public void onError(String value) {
				throw new AssertionError(value);
			}
		});
		// authorize runs the app's own Twitter login. The listener turns any error into a failure,
		// and until waits for the session to hold a token.
		twitter.authorize();
		until(() -> session.getAccessToken() != null);
	}

	private static String lastSms() {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Formats the last sent text as destination, colon and body, or returns null when nothing
		// was sent.
		return sms == null ? null : sms.getDestinationAddress() + ": " + sms.getText();
	}

	/**
	 * Enables GPS and sets its last known fix to the given point, with no real location update
	 * involved.
	 */
	private void located(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	@Config(shadows = AnsweringGeocoder.class)
	public void sendSosTextsTheSosContactsTweetsAndPostsToTheWall() throws Exception {
		// The device contact and the stored record share an id but have different numbers. After
		// sending, the store holds the device's number, so the SOS brings stored numbers in line
		// with the device first.
		addContact("7", "Asha", "555-2001");
		sosdb.insertContact(app, sosdb, contact("7", "Asha", "555-0000"), true, false, false);
		sosTexts("Help me");
		app.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).edit().putString("access_token", "fb-sos-1").commit();
		located(51.5074, -0.1278);
		SosHomeActivity sos = Robolectric.buildActivity(SosHomeActivity.class).setup().get();
		twitterToken(sos);

		sos.findViewById(R.id.sos_send).performClick();
		until(() -> lastSms() != null);
		assertEquals("555-2001: Help me - I am near 12 High Street London, UK", lastSms());
		assertEquals(Arrays.asList("555-2001"), sosdb.getSosNumbers(app, sosdb));
		// The tweet and the wall post carry their own texts with the same address suffix, and they
		// land in the server's tweets and feed lists.
		until(() -> holds("tweets", "status", "Help me (tweet) - I am near 12 High Street London, UK")
				&& holds("feed", "message", "Help me (wall) - I am near 12 High Street London, UK"));
	}

	@Test
	public void sosStoreSkipsMissingNumbersAndSynchronizesOnlyWhatChanged() {
		// Only ticked slots are stored. The first record has two numbers ticked and the others
		// only their first, so four numbers come back in insertion order.
		sosdb.insertContact(app, sosdb, contact("0", "Dev", "555-5", "555-6"), true, true, false);
		sosdb.insertContact(app, sosdb, contact("1", "Ben", "555-1", "555-2"), true, false, false);
		sosdb.insertContact(app, sosdb, contact("2", "Cara", "555-3"), true, false, false);
		assertEquals(Arrays.asList("555-5", "555-6", "555-1", "555-3"), sosdb.getSosNumbers(app, sosdb));

		SosHomeActivity sos = Robolectric.buildActivity(SosHomeActivity.class).setup().get();
		ArrayList<ContactInfo> device = new ArrayList<ContactInfo>();
		// Ben's unticked second number changed: no update; Cara's stored number changed: updated
		device.add(contact("1", "Ben", "555-1", "555-9"));
		device.add(contact("2", "Cara", "555-4"));
		// Dev lost a stored number on the device: his record takes the device's one number
		device.add(contact("0", "Dev", "555-7"));
		sos.synchronizeContacts(device);
		// The first record's two entries become the device's single number, the second record is
		// unchanged, and the third takes its new number, still in insertion order.
		assertEquals(Arrays.asList("555-7", "555-1", "555-4"), sosdb.getSosNumbers(app, sosdb));

		// a new name rewrites the record, and the slots that were not stored stay empty
		device.set(0, contact("1", "Benjamin", "555-1", "555-9"));
		sos.synchronizeContacts(device);
		// Index 1 is the second inserted record. Only its name changes, and the number list stays
		// as it was.
		assertEquals("Benjamin", sosdb.getContactInfos(app, sosdb).get(1).name);
		assertEquals(Arrays.asList("555-7", "555-1", "555-4"), sosdb.getSosNumbers(app, sosdb));
	}

	@Test
	public void sosContactsArePickedWithTheirTickedNumbersRemovedAndFollowed() {
		addContact("3", "Dev", "555-3001", "555-3002");
		addContact("4", "Eli", "555-4001");
		ActivityController<SosHomeActivity> home = Robolectric.buildActivity(SosHomeActivity.class).setup();
		home.get().findViewById(R.id.sos_all_contacts).performClick();
		shadowOf(home.get().getMainLooper()).idle();
		Intent all = shadowOf(home.get()).getNextStartedActivity();
		home.stop();
		shadowOf(home.get().getMainLooper()).idle();
		// After the all-contacts tap, stopping the home screen and idling the looper must leave no
		// dialog showing.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

		SosActivity list = Robolectric.buildActivity(SosActivity.class, all).setup().get();
		ListView contacts = (ListView) list.findViewById(R.id.listView);
		assertEquals(2, contacts.getAdapter().getCount());
		// Each row is the name followed by each number on its own line.
		assertEquals("Dev\n555-3001\n555-3002", contacts.getAdapter().getItem(0));
		shadowOf(contacts).performItemClick(0);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) pick.findViewById(R.id.checkbox2)).setChecked(true);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("555-3002"), sosdb.getSosNumbers(app, sosdb));

		// Follow asks for login first. Once logged in, it opens the same list with type follow,
		// showing only stored numbers.
		home.get().findViewById(R.id.sos_follow).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You must be logged in"));
		BaseActivity.regNumber = "5552001";
		home.get().findViewById(R.id.sos_follow).performClick();
		Intent follow = shadowOf(home.get()).getNextStartedActivity();
		assertEquals("follow", follow.getStringExtra("type"));
		list = Robolectric.buildActivity(SosActivity.class, follow).setup().get();
		assertEquals("Dev\n555-3002", ((ListView) list.findViewById(R.id.listView)).getAdapter().getItem(0));

		// In the SOS contacts list, confirming on a row removes that contact, records it in
		// BaseActivity.contactInfo and leaves the list and the store empty.
		home.get().findViewById(R.id.sos_contacts).performClick();
		list = Robolectric.buildActivity(SosActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
		contacts = (ListView) list.findViewById(R.id.listView);
		shadowOf(contacts).performItemClick(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", BaseActivity.contactInfo.id);
		assertEquals(0, contacts.getAdapter().getCount());
		assertTrue(sosdb.getSosNumbers(app, sosdb).isEmpty());
	}

	@Test
	public void settingsSaveTheTextsAndStartOrStopLocationSharing() {
		BaseActivity.regNumber = "5552002";
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.smsText)).setText("SMS help");
		((EditText) settings.findViewById(R.id.twText)).setText("Tweet help");
		((EditText) settings.findViewById(R.id.fbText)).setText("Wall help");
		((CheckBox) settings.findViewById(R.id.sendLocation)).setChecked(true);
		// Save writes the three texts and the checkbox as checked or unchecked, and starts
		// SendLocationService when checked.
		settings.findViewById(R.id.save).performClick();
		android.content.SharedPreferences prefs = app.getSharedPreferences("SettingPref", Context.MODE_PRIVATE);
		assertEquals("SMS help|Tweet help|Wall help|checked",
				prefs.getString("sms", "") + "|" + prefs.getString("tw", "") + "|" + prefs.getString("fb", "") + "|" + prefs.getString("send_location", ""));
		assertEquals(SendLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A new settings screen shows the saved state. Unticking and saving then stops the
		// service.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.sendLocation)).isChecked());
		((CheckBox) settings.findViewById(R.id.sendLocation)).setChecked(false);
		settings.findViewById(R.id.save).performClick();
		assertEquals("unchecked", prefs.getString("send_location", ""));
		assertEquals(SendLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void sharingSendsTheLocationToTheServer() throws Exception {
		BaseActivity.regNumber = "5552003";
		BaseActivity.name = "Fay";
		app.getSharedPreferences("SettingPref", Context.MODE_PRIVATE).edit().putString("send_location", "checked").commit();
		located(51.5155, -0.141);
		ServiceController<SendLocationService> sharing = Robolectric.buildService(SendLocationService.class).create().startCommand(0, 1);
		// Waits until the server's locations list holds an entry for this user's contact number.
		until(() -> holds("locations", "CONTACT_NUMBER", "5552003"));
		JSONArray locations = held("locations");
		org.json.JSONObject mine = null;
		for (int i = 0; i < locations.length(); i++)
			if (locations.getJSONObject(i).getString("CONTACT_NUMBER").equals("5552003"))
				mine = locations.getJSONObject(i);
		// The fields are read back as strings and joined for a single comparison.
		assertEquals("Fay 51.5155 -0.141", mine.getString("NAME") + " " + mine.getString("LAT") + " " + mine.getString("LNG"));
		// stopped: its location updates end with it
		sharing.destroy();
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());

		// the network down: a failed post waits its five minutes like a sent one
		final AtomicInteger tries = new AtomicInteger();
		final ProxySelector network = ProxySelector.getDefault();
		// Every location post fails before any connection is made, while other requests go
		// through, and tries counts the attempts.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (!uri.getPath().endsWith("/addNewLocation"))
					return network.select(uri);
				tries.incrementAndGet();
				throw new IllegalStateException("network down");
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			Robolectric.buildService(SendLocationService.class).create().startCommand(0, 2);
			until(() -> tries.get() > 0);
			// Half a second after the first failure there must still be exactly one attempt, so a
			// failure brings no immediate retry.
			Thread.sleep(500);
			assertEquals(1, tries.get());
		} finally {
			// Restored in finally, so later tests use the normal network even when an assertion
			// fails.
			ProxySelector.setDefault(network);
		}
	}

	@Test
	public void bluetoothDisconnectStartsTheServiceThatSendsTheSos() throws Exception {
		Intent disconnected = new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED);
		disconnected.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE,
				android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		// The receiver starts MyService on a Bluetooth ACL disconnect. The intent it used is
		// reused below to start the service by hand.
		new SeriousBroadcastReceiver().onReceive(app, disconnected);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());

		addContact("8", "Gus", "555-8001");
		// stored with a second number that the device no longer has: the store follows the device
		sosdb.insertContact(app, sosdb, contact("8", "Gus", "555-8001", "555-8002"), true, true, false);
		sosTexts("Lost my phone");
		app.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).edit().putString("access_token", "fb-bt-1").commit();
		// without the share file: the SMS alone
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
		until(() -> lastSms() != null);
		// Without the share file only the SMS goes out, and the stored second number is dropped.
		assertEquals("555-8001: Lost my phone", lastSms());
		assertEquals(Arrays.asList("555-8001"), sosdb.getSosNumbers(app, sosdb));
		assertFalse(holds("feed", "message", "Lost my phone (wall)"));

		// Writing the share file under the external bluetooth folder, after a Twitter sign-in,
		// makes the second start tweet and post as well.
		File dir = new File(Environment.getExternalStorageDirectory(), "bluetooth");
		dir.mkdirs();
		FileWriter share = new FileWriter(new File(dir, "bluetooth_content_share.html"));
		share.write("<html><body>y</body></html>");
		share.close();
		twitterToken(Robolectric.buildActivity(SosHomeActivity.class).setup().get());
		Robolectric.buildService(MyService.class, service).create().startCommand(0, 2);
		until(() -> holds("tweets", "status", "Lost my phone (tweet)") && holds("feed", "message", "Lost my phone (wall)"));
		// The service deletes the share file once it has acted on it.
		assertFalse(new File(dir, "bluetooth_content_share.html").exists());
	}
}
