/*
 * Receiver for Bluetooth link events and push-service broadcasts. A connect only shows and logs
 * the device address; a disconnect also starts MyService. A REGISTRATION broadcast stores a
 * non-empty registration_id in "iChatPref". A RECEIVE broadcast copies data1 to data4 into static
 * fields, then displayNotification uses them. displayNotification picks between a system
 * notification and writing the message into the open chat, going by BaseActivity.chatActivityRef
 * and ChatActivity.reciver. The static fields must be set before displayNotification runs, and
 * context must have been stored by onReceive.
 */
package com.jalsavex.home;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.renvivan.home.ChatActivity;
import com.renvivan.home.RenviVanActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.UUID;

public class SeriousBroadcastReceiver extends BroadcastReceiver {
	BluetoothDevice mmDevice;
	BluetoothSocket mmSocket;
	UUID uuid;
	BluetoothAdapter bluetoothAdapter;
	OutputStream mmOutputStream;
	InputStream mmInputStream;
	Thread workerThread;
	byte[] readBuffer;
	int readBufferPosition;
	volatile boolean stopWorker;
	private String partnerDevAdd;
	Context context;
	public static String sender;
	public static String reciever;
	public static String message;
	public static String deliveredDate;
	/**
	 * Seeded from the current time cut to an int, so it may be negative. It goes up after each
	 * notification, giving every notification and its PendingIntent a different id.
	 */
	public static int notificationID = (int) Calendar.getInstance()
			.getTimeInMillis();

	public SeriousBroadcastReceiver() {
		this.uuid = UUID.fromString("a60f35f0-b93a-11de-8a39-08002009c666");
		this.partnerDevAdd = "00:00:5E:00:53:01";

		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {

		// Stored so displayNotification, which takes no arguments, can build intents and reach the
		// notification service.
		this.context = context;

		String action = intent.getAction();

		if (action != null) {
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Toast.makeText(context, "BTiNETLABS20123 ACL_CONNECTED", 1000)
						.show();
				Log.e("BTiNeTlAbS20123", "BTiNETLABS20123 ACL_CONNECTED");
				BluetoothDevice dev = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.e("connected dev add", dev.getAddress());
			}
		}

		if (action != null) {
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Toast.makeText(context, "BTiNETLABS20123 ACL_DISCONNECTED",
						1000).show();
				Log.e("BTiNeTlAbS20123", "BTiNETLABS20123 ACL_DISCONNECTED");
				BluetoothDevice dev = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.e("disconnected dev add", dev.getAddress());
				Toast.makeText(context,
						"disconnected dev add" + dev.getAddress(), 1000).show();
				// A Bluetooth disconnect is the only event that starts MyService.
				context.startService(new Intent(context, MyService.class));
			}
		}

		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			System.out.println("---inside if condition of on recieve---");

			String registrationId = intent.getStringExtra("registration_id");
			// A new non-empty id replaces the stored one; null or empty ids are ignored.
			if (registrationId != null && registrationId.length() > 0) {
				SharedPreferences sharedPreferences_registration_id = context
						.getSharedPreferences("iChatPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences_registration_id
						.edit();
				editor.putString("registration_id", registrationId);
				editor.commit();

			}
		}

		else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			// The extras are swapped in their numbering: data2 is the sender and data1 the
			// receiver.
			sender = intent.getStringExtra("data2");
			reciever = intent.getStringExtra("data1");
			message = intent.getStringExtra("data3");
			deliveredDate = intent.getStringExtra("data4");

			displayNotification();
		}
	}

	/**
	 * Three cases. No chat screen open: notify. A chat open with someone else: notify. Otherwise,
	 * meaning the same partner or a null ChatActivity.reciver: add the message straight to the
	 * chat layout. The chat list is updated whenever RenviVanActivity is open.
	 */
	protected void displayNotification() {
		if (BaseActivity.chatActivityRef == null) {
			Intent i = new Intent(context, ChatActivity.class);
			i.putExtra("from", "broadcast");
			i.putExtra("reciever", reciever);
			i.putExtra("notificationID", notificationID);
			i.putExtra("sender", sender);
			i.putExtra("message", message);
			i.putExtra("deliveredDate", deliveredDate);
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					notificationID, i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notif = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker("" + message)
					.setDefaults(Notification.DEFAULT_SOUND).setContentTitle(reciever).setContentText(message).setContentIntent(pendingIntent).build();
			// The post-increment notifies with the same id that was put in the "notificationID"
			// extra, then moves on for the next message.
			nm.notify(notificationID++, notif);
			if (BaseActivity.renviVanRef != null) {
				System.out.println("sender " + sender + " reciever "
						+ reciever);
				RenviVanActivity.updateMessageFromBroadcast(
						message, reciever, true);
			}
		}
		else {
			// the open chat is with someone else: notify instead of showing the message
			if (ChatActivity.reciver != null
					&& !ChatActivity.reciver.equals(reciever)) {
				if (BaseActivity.renviVanRef != null) {
					RenviVanActivity.updateMessageFromBroadcast(
							message, reciever,
							true);
				}
				Intent i = new Intent(context, ChatActivity.class);
				i.putExtra("from", "broadcast");
				i.putExtra("reciever", reciever);
				i.putExtra("notificationID", notificationID);
				i.putExtra("sender", sender);
				i.putExtra("message", message);
				i.putExtra("deliveredDate", deliveredDate);
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						notificationID, i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notif = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker("" + message)
						.setDefaults(Notification.DEFAULT_SOUND).setContentTitle(reciever).setContentText(message).setContentIntent(pendingIntent).build();
				nm.notify(notificationID++, notif);

			}
			else {
				// The message belongs to the open conversation, so it is shown there and no
				// notification is posted.
				Log.v("MYWORLD", "before ChatActivity.addRow(message)");
				ChatActivity
						.addMsgInLayout(
								BaseActivity.chatActivityRef, 
								message, deliveredDate, false);
				if (BaseActivity.renviVanRef != null) {
					RenviVanActivity.updateMessageFromBroadcast(
							message, reciever, true);
				}
				Log.v("MYWORLD", "after ChatActivity.addRow(message)");
			}
		}
	}
}
