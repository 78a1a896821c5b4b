/*
 * Both startScroll overloads pass the stored duration to the five-argument form, so a pager that
 * asks for 250 ms when the duration is 1000 still scrolls for 1000 ms.
 */
package com.lorrivex.utils;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose every scroll takes the same duration, whatever the caller asks for.
 */
public class FixedSpeedScroller extends Scroller {

	private final int duration;

	public FixedSpeedScroller(Context context, int duration) {
		super(context);
		this.duration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
