/*
 * Sets a resent message's tick icon to the delivered image. ResendMessageRunnable posts it through
 * the tick view so the change runs on the UI thread.
 */
package com.renvivan.home;

import android.widget.ImageView;

import com.jalsavex.home.R;

class MarkResentRunnable implements Runnable {
	final ResendMessageRunnable resendMessageRunnable;
	private final ImageView tick;

	MarkResentRunnable(ResendMessageRunnable resendMessageRunnable,
			ImageView tick) {
		this.resendMessageRunnable = resendMessageRunnable;
		this.tick = tick;
	}

	public void run() {
		tick.setImageResource(R.drawable.ttick2);
	}
}
