package com.jalsavex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWorldHomeTest {

	@Test
	public void startsWithItsButtonsAndFlippingBanner() {
		MyWorldHome home = Robolectric.buildActivity(MyWorldHome.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.view_flipper);
		assertTrue(flipper.isFlipping());
		assertEquals(3, flipper.getChildCount());
		for (int id : new int[] { R.id.sos, R.id.deals, R.id.chat, R.id.login, R.id.signuplater, R.id.facebookSignin })
			assertTrue(home.findViewById(id).isShown());
	}
}
