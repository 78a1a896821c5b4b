/*
 * Shows one conversation as rows inflated into chatLay and sends typed messages on background
 * threads. The partner number, the row container and the delete flag are static, so code outside
 * this instance reaches whichever chat is on screen. onResume points them and
 * BaseActivity.chatActivityRef at this instance, and onPause clears the reference. addMsgInLayout
 * depends on chatLay having been set by onCreate or onResume first.
 */
package com.renvivan.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The chat with one partner, whose number comes in the extra "reciever". Sent messages show a tick
 * that turns to ttick2 once delivered; tapping the tick sends the message again, and a long press
 * offers Copy, and Delete on a sent message. Opened from a notification, it shows the message that
 * came with it.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	/** The partner of the open chat. */
	public static String reciver;
	/** The text of the last message copied. */
	public static String copy;
	/** Set by DeleteMessageRunnable when the server has removed a message. */
	public static volatile boolean deleted = false;
	public static ProgressDialog pd;
	/** The rows of the open chat. */
	public static LinearLayout chatLay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_layout);
		reciver = getIntent().getStringExtra("reciever");
		((TextView) findViewById(R.id.title)).setText(reciver);
		chatLay = (LinearLayout) findViewById(R.id.chatLay);
		findViewById(R.id.send).setOnClickListener(this);
		// When launched from a push, the arriving message is added as a received row and its
		// notification is cancelled. The notification id defaults to 0 when the extra is missing.
		if ("broadcast".equals(getIntent().getStringExtra("from"))) {
			addMsgInLayout(this, getIntent().getStringExtra("message"), getIntent().getStringExtra("deliveredDate"), false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(getIntent().getIntExtra("notificationID", 0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reference is set only while the chat is in the foreground, so it is null whenever no
		// chat is visible.
		BaseActivity.chatActivityRef = this;
		// back from another chat: this one is the open chat again
		reciver = getIntent().getStringExtra("reciever");
		chatLay = (LinearLayout) findViewById(R.id.chatLay);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseActivity.chatActivityRef = null;
	}

	public void onClick(View v) {
		EditText msg = (EditText) findViewById(R.id.msg);
		String message = msg.getText().toString();
		// One timestamp, in day-month-year order with 24-hour time, goes to the shown row, the
		// send, and the row's resend and delete handlers alike.
		String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
		View row = addMsgInLayout(this, message, date, true);
		// The row's tick image goes to the sending thread, so that the thread can mark the row
		// once the message is delivered.
		new Thread(new SendMessageRunnable(message, date, (ImageView) row.findViewById(R.id.tickImg))).start();
		// The field is cleared only after the text has been read and queued.
		msg.setText("");
	}

	/**
	 * Adds a message row to the open chat: on the right with a tick when sent, on the left when
	 * received. Returns the row.
	 */
	public static View addMsgInLayout(final Activity ref, final String message, final String date, final boolean sent) {
		// The row is inflated without a parent and takes its layout only when added to chatLay
		// below.
		final View row = ref.getLayoutInflater().inflate(sent ? R.layout.message_row_right : R.layout.message_row_left, null);
		((TextView) row.findViewById(R.id.text)).setText(message);
		((TextView) row.findViewById(R.id.date)).setText(date);
		row.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// the server knows a message by its sender: only the user's own can be deleted
				CharSequence[] items = sent ? new CharSequence[] { "Copy", "Delete" } : new CharSequence[] { "Copy" };
				// Reset before each dialog, so an earlier deletion does not count for this one.
				deleted = false;
				new AlertDialog.Builder(ref).setItems(items, new MessageOptionsListener(items, message, ref, row, date)).show();
				return true;
			}
		});
		// Only sent rows have a tick. Tapping it resends the original text and date on a new
		// thread.
		if (sent) {
			final ImageView tick = (ImageView) row.findViewById(R.id.tickImg);
			tick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new Thread(new ResendMessageRunnable(message, date, tick)).start();
				}
			});
		}
		// The row goes into the static chatLay, which is the chat that last ran onCreate or
		// onResume, not necessarily ref's own.
		chatLay.addView(row);
		return row;
	}
}
