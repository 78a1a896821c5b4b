/*
 * Sets a sent message's tick icon to the delivered image. SendMessageRunnable posts it through the
 * tick view so the change runs on the UI thread.
 */
package com.renvivan.home;

import android.widget.ImageView;

import com.jalsavex.home.R;

class MarkDeliveredRunnable implements Runnable {
	final SendMessageRunnable sendMessageRunnable;
	private final ImageView tick;

	MarkDeliveredRunnable(SendMessageRunnable sendMessageRunnable,
			ImageView tick) {
		this.sendMessageRunnable = sendMessageRunnable;
		this.tick = tick;
	}

	public void run() {
		tick.setImageResource(R.drawable.ttick2);
	}
}
