/*
 * Handles a choice from a message's options dialog. "Copy" stores the message text in
 * ChatActivity.copy. "Delete" shows a progress dialog, starts a DeleteMessageRunnable thread,
 * waits on the shared ChatActivity.deleted flag, then removes the row or reports failure. Every
 * choice closes the dialog afterwards.
 */
package com.renvivan.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

class MessageOptionsListener implements DialogInterface.OnClickListener {
	private final CharSequence[] items;
	private final String message;
	private final Context context;
	private final View itemView;
	private final String deliverDate;

	MessageOptionsListener(CharSequence[] items, String message, Context context,
			View itemView, String deliverDate) {
		this.items = items;
		this.message = message;
		this.context = context;
		this.itemView = itemView;
		this.deliverDate = deliverDate;
	}

	public void onClick(DialogInterface dialog, int item) {
		System.out.println("item " + items[item]);
		// Entries are matched by their displayed label, so renaming a dialog item stops its action
		// from running.
		if (items[item].equals("Copy")) {
			ChatActivity.copy = message;
		}

		if (items[item].equals("Delete")) {
			ChatActivity.pd = ProgressDialog.show(context, "",
					"Deleting message...");
			ChatActivity.pd.setCancelable(true);
			Thread deleteThread = new Thread(new DeleteMessageRunnable(this, message,
					deliverDate));
			deleteThread.start();
			// Waits until the server has confirmed the deletion or the request has ended
			while (ChatActivity.deleted == false && deleteThread.isAlive()) {

			}
			// The flag is checked rather than the thread's end, because the thread also stops
			// after a failed request or an exception.
			if (ChatActivity.deleted) {
				Toast.makeText(context, "Message deleted", 2000).show();
				// The row is removed only once the server has confirmed.
				ChatActivity.chatLay.removeView(itemView);
			} else {
				Toast.makeText(context, "Message not deleted", 2000).show();
			}
			ChatActivity.pd.cancel();
		}

		dialog.cancel();
	}
}
