/*
 * Robolectric tests for the home screen's buttons, its login state and its sign-outs. Login state
 * is the static BaseActivity.regNumber, which each test sets as needed and which is reset before
 * every test together with MyWorldHome.back. TestSupport.answer presses dialog buttons and
 * TestSupport.until waits for effects that are not immediate. Started and stopped activities and
 * services are read from the Robolectric shadows, one queued entry at a time.
 */
package com.jalsavex.home;

import static com.jalsavex.home.TestSupport.answer;
import static com.jalsavex.home.TestSupport.signIn;
import static com.jalsavex.home.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.lorrivex.DealsHome;
import com.minedor.LoginActivity;
import com.renvivan.home.RenviVanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWorldHomeTest {

	static final String SERVER = TestSupport.SERVER;

	@Before
	public void loggedOut() {
		// These statics outlive any single activity, so without this reset one test's login would
		// carry into the next.
		BaseActivity.regNumber = null;
		BaseActivity.name = null;
		MyWorldHome.back = false;
	}

	/**
	 * Returns the resource id the view's background was created from, which is how the tests tell
	 * the login image from the logout image.
	 */
	private static int drawable(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startsWithItsButtonsAndFlippingBanner() {
		MyWorldHome home = Robolectric.buildActivity(MyWorldHome.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.view_flipper);
		assertTrue(flipper.isFlipping());
		assertEquals(3, flipper.getChildCount());
		for (int id : new int[] { R.id.sos, R.id.deals, R.id.chat, R.id.login, R.id.signuplater, R.id.facebookSignin })
			assertTrue(home.findViewById(id).isShown());
		assertEquals(R.drawable.login_selector, drawable(home.findViewById(R.id.login)));
		// Creating the home screen also starts a push registration service, and this checks that
		// service's action and package.
		Intent register = shadowOf(home).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
	}

	@Test
	public void opensSosDealsAndChatAskingForLoginFirst() {
		MyWorldHome home = Robolectric.buildActivity(MyWorldHome.class).setup().get();
		home.findViewById(R.id.sos).performClick();
		assertEquals(SosHomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Opening SOS finishes the home screen instead of leaving it underneath.
		assertTrue(home.isFinishing());

		home = Robolectric.buildActivity(MyWorldHome.class).setup().get();
		home.findViewById(R.id.deals).performClick();
		Intent deals = shadowOf(home).getNextStartedActivity();
		assertEquals(DealsHome.class.getName(), deals.getComponent().getClassName());
		assertTrue(deals.getBooleanExtra("forward_MainActivity", false));

		// Chat with no regNumber asks for login first, and the positive answer opens
		// LoginActivity.
		home.findViewById(R.id.chat).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("You must be logged into My World to chat"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Once regNumber is set, chat goes straight to the conversation list without a dialog.
		BaseActivity.regNumber = "5550001";
		home.findViewById(R.id.chat).performClick();
		assertEquals(RenviVanActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logsOutByTheLoginButtonAndAsksFirstWhileSharingLocation() throws Exception {
		BaseActivity.regNumber = "5550002";
		final MyWorldHome home = Robolectric.buildActivity(MyWorldHome.class).setup().get();
		assertEquals(R.drawable.logout_selector, drawable(home.findViewById(R.id.login)));
		// Without location sharing, logout needs no confirmation: regNumber clears and the button
		// switches to the login image at once.
		home.findViewById(R.id.login).performClick();
		assertNull(BaseActivity.regNumber);
		assertEquals(R.drawable.login_selector, drawable(home.findViewById(R.id.login)));
		assertTrue(home.findViewById(R.id.signuplater).isShown());
		// Each poll takes one started activity off the shadow's queue, so the loop waits until a
		// start of MyWorldHome itself comes up.
		until(() -> home.getClass().getName().equals(nextActivity(home)));

		BaseActivity.regNumber = "5550002";
		// With send_location checked, logout asks first. The negative answer keeps the login. The
		// positive answer clears it, unchecks sharing and stops SendLocationService, and home
		// stays open either way.
		home.getSharedPreferences("SettingPref", Context.MODE_PRIVATE).edit().putString("send_location", "checked").commit();
		home.findViewById(R.id.login).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("5550002", BaseActivity.regNumber);
		home.findViewById(R.id.login).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(BaseActivity.regNumber);
		assertEquals("unchecked", home.getSharedPreferences("SettingPref", Context.MODE_PRIVATE).getString("send_location", null));
		assertEquals(SendLocationService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertFalse(home.isFinishing());
	}

	@Test
	public void backKeyLogsOutAndClosesHomeAfterAskingWhileSharing() {
		BaseActivity.regNumber = "5550003";
		MyWorldHome home = Robolectric.buildActivity(MyWorldHome.class).setup().get();
		home.getSharedPreferences("SettingPref", Context.MODE_PRIVATE).edit().putString("send_location", "checked").commit();
		// While sharing, the back key waits for the answer before closing.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(BaseActivity.regNumber);
		assertTrue(home.isFinishing());

		BaseActivity.regNumber = "5550003";
		home = Robolectric.buildActivity(MyWorldHome.class).setup().get();
		// Without sharing, the back key logs out and finishes at once.
		home.onBackPressed();
		assertNull(BaseActivity.regNumber);
		assertTrue(home.isFinishing());
	}

	@Test
	public void sosHomeLogsOut() {
		BaseActivity.regNumber = "5550004";
		SosHomeActivity sos = Robolectric.buildActivity(SosHomeActivity.class).setup().get();
		View logout = sos.findViewById(R.id.logout);
		assertTrue(logout.isShown());
		// logout is called directly with the button as its argument, and the button is hidden
		// afterwards.
		sos.logout(logout);
		assertNull(BaseActivity.regNumber);
		assertFalse(logout.isShown());
	}

	@Test
	public void facebookSignInStoresTheTokenAndASecondTapSignsOut() {
		ActivityController<MyWorldHome> controller = Robolectric.buildActivity(MyWorldHome.class).setup();
		MyWorldHome home = controller.get();
		home.findViewById(R.id.facebookSignin).performClick();
		// signIn completes the sign-in the tap started, and the token it stores begins with fb-.
		signIn(controller);
		String token = home.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).getString("access_token", null);
		assertTrue(token.startsWith("fb-"));
		assertEquals(R.drawable.facebook_logout_selector,
				shadowOf(((android.widget.ImageView) home.findViewById(R.id.facebookSignin)).getDrawable()).getCreatedFromResId());

		// A second tap while signed in signs out: it removes the stored token and closes the
		// active Session.
		home.findViewById(R.id.facebookSignin).performClick();
		assertNull(home.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).getString("access_token", null));
		assertFalse(Session.getActiveSession().isOpened());
	}

	/**
	 * Returns null when nothing is queued, so until can poll it safely.
	 */
	private static String nextActivity(MyWorldHome home) {
		Intent next = shadowOf(home).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}
