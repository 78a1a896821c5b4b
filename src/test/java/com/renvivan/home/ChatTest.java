package com.renvivan.home;

import static com.jalsavex.home.TestSupport.addContact;
import static com.jalsavex.home.TestSupport.held;
import static com.jalsavex.home.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;
import com.jalsavex.home.SeriousBroadcastReceiver;
import com.jalsavex.home.TestSupport;
import com.lorrivex.utils.RestClient;
import com.lorrivex.utils.URL;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	static final String SERVER = TestSupport.SERVER;
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		BaseActivity.regNumber = "5554000";
		BaseActivity.chatActivityRef = null;
		BaseActivity.renviVanRef = null;
	}

	private static void register(String contact) throws Exception {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("USER_NAME", "User " + contact));
		form.add(new BasicNameValuePair("CONTACT", contact));
		form.add(new BasicNameValuePair("EMAIL", contact + "@example.com"));
		form.add(new BasicNameValuePair("PASSWORD", "pw"));
		RestClient client = new RestClient(URL.register);
		client.addParams(form);
		client.Execute(RestClient.RequestMethod.POST);
	}

	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static ChatActivity chatWith(String number) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("reciever", number);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static View send(ChatActivity chat, String message) {
		((EditText) chat.findViewById(R.id.msg)).setText(message);
		chat.findViewById(R.id.send).performClick();
		LinearLayout rows = (LinearLayout) chat.findViewById(R.id.chatLay);
		return rows.getChildAt(rows.getChildCount() - 1);
	}

	private static boolean sent(String reciever, String message) throws Exception {
		JSONArray messages = held("messages");
		for (int i = 0; i < messages.length(); i++)
			if (messages.getJSONObject(i).getString("RECIEVER").equals(reciever) && messages.getJSONObject(i).getString("MESSAGE").equals(message))
				return true;
		return false;
	}

	@Test
	public void conversationsListTheContactsOpenAChatAndShowNewMessages() {
		addContact("11", "Hana", "555-4011");
		addContact("12", "Ivan", "555 4012");
		ActivityController<RenviVanActivity> controller = Robolectric.buildActivity(RenviVanActivity.class).setup();
		RenviVanActivity list = controller.get();
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertEquals(2, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("5554012", open.getStringExtra("reciever"));

		// the chat covers the list: a reply lands in the chat, and the list follows
		controller.pause().stop();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		SeriousBroadcastReceiver receiver = new SeriousBroadcastReceiver();
		receiver.onReceive(app, push("5554012", "See you at six"));
		assertEquals("See you at six", text(chat, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("New: See you at six", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("message"));
		assertEquals("555-4011", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("message"));
		controller.destroy();
		assertNull(BaseActivity.renviVanRef);
	}

	@Test
	public void sentMessagesTickWhenDeliveredAndCanBeResent() throws Exception {
		register("5554021");
		ChatActivity chat = chatWith("555-4021");
		final ImageView tick = (ImageView) send(chat, "Hello Jo").findViewById(R.id.tickImg);
		until(() -> image(tick) == R.drawable.ttick2);
		assertTrue(sent("5554021", "Hello Jo"));

		chat = chatWith("555-4022");
		final ImageView waiting = (ImageView) send(chat, "Are you there?").findViewById(R.id.tickImg);
		until(() -> sent("5554022", "Are you there?"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.tick1, image(waiting));
		register("5554022");
		waiting.performClick();
		until(() -> image(waiting) == R.drawable.ttick2);
	}

	@Test
	public void aLongPressCopiesOrDeletesAMessage() throws Exception {
		ChatActivity chat = chatWith("555-4031");
		View row = send(chat, "Delete me");
		until(() -> sent("5554031", "Delete me"));

		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Delete me", ChatActivity.copy);

		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(0, ((LinearLayout) chat.findViewById(R.id.chatLay)).getChildCount());
		assertFalse(sent("5554031", "Delete me"));

		// logged in as "555-4000": the server holds the message under 5554000 and answers "not
		// found"; the row stays. The timer ends a wait that would otherwise never end.
		BaseActivity.regNumber = "555-4000";
		row = send(chat, "Keep me");
		until(() -> sent("5554031", "Keep me"));
		java.util.Timer timer = new java.util.Timer(true);
		timer.schedule(new java.util.TimerTask() {
			public void run() {
				ChatActivity.deleted = true;
			}
		}, 5000);
		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		timer.cancel();
		assertEquals(1, ((LinearLayout) chat.findViewById(R.id.chatLay)).getChildCount());
		assertTrue(sent("5554031", "Keep me"));
	}

	@Test
	public void pushStoresTheRegistrationAndShowsMessagesWhereTheyBelong() throws Exception {
		SeriousBroadcastReceiver receiver = new SeriousBroadcastReceiver();
		receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-push"));
		assertEquals("reg-push", app.getSharedPreferences("iChatPref", Context.MODE_PRIVATE).getString("registration_id", null));

		// no chat open: a notification that opens the chat with the message
		receiver.onReceive(app, push("5554041", "Lunch?"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("5554041", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Lunch?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class, open).setup();
		ChatActivity chat = first.get();
		assertEquals("Lunch?", text(chat, 0));
		assertEquals(0, shadowOf(notifications).size());
		// a received message can be copied, not deleted
		((LinearLayout) chat.findViewById(R.id.chatLay)).getChildAt(0).performLongClick();
		assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

		// the chat with that partner open: the message is added to it
		receiver.onReceive(app, push("5554041", "At one?"));
		assertEquals("At one?", text(chat, 1));
		assertEquals(0, shadowOf(notifications).size());

		// another chat open: a notification again
		receiver.onReceive(app, push("5554042", "Hi from Kim"));
		assertEquals(2, ((LinearLayout) chat.findViewById(R.id.chatLay)).getChildCount());
		assertEquals(1, shadowOf(notifications).size());

		// that chat opened and closed with back: the first chat sends to its own partner again
		first.pause();
		open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(ChatActivity.class, open).setup().pause().stop().destroy();
		first.resume();
		send(chat, "See you");
		until(() -> sent("5554041", "See you"));
	}

	private static Intent push(String partner, String message) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data1", partner).putExtra("data2", "5554000")
				.putExtra("data3", message).putExtra("data4", "15-12-2026 10:00:00");
	}

	private static String text(ChatActivity chat, int row) {
		return ((TextView) ((LinearLayout) chat.findViewById(R.id.chatLay)).getChildAt(row).findViewById(R.id.text)).getText().toString();
	}
}
