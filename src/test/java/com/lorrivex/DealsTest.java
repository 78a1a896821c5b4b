/*
 * Robolectric tests for the deals screens: the DealsHome grid, search and filters, favourites,
 * deal detail, sharing, the map and saved cards. They all run against the shared server from
 * TestSupport, and every expected id, name and distance depends on the deals data that server
 * serves. Before each test, atSpiceGarden clears static login and location state, fixes the
 * device's network location and starts DealsService. Most tests build DealsHome through dealsHome,
 * which waits for the deal list to arrive, and build grid rows through row. ids, text, titles and
 * next reduce app state to strings so each check is a single assertEquals.
 */
package com.lorrivex;

import static com.jalsavex.home.TestSupport.answer;
import static com.jalsavex.home.TestSupport.held;
import static com.jalsavex.home.TestSupport.holds;
import static com.jalsavex.home.TestSupport.signIn;
import static com.jalsavex.home.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.MyWorldHome;
import com.jalsavex.home.R;
import com.jalsavex.home.TestSupport;
import com.lorrivex.social.TwitterSession;
import com.lorrivex.utils.Card;
import com.lorrivex.utils.Deals;
import com.lorrivex.utils.Preference;

import java.util.ArrayList;
import java.util.Calendar;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	/**
	 * Reading TestSupport.SERVER forces its static setup, so the endpoint properties are in place
	 * before any activity or service built here reads them.
	 */
	static final String SERVER = TestSupport.SERVER;
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<DealsService> service;

	@Before
	public void atSpiceGarden() {
		// These statics belong to the app's classes and some tests set regNumber, so both are
		// reset to keep one test's login or location out of the next.
		BaseActivity.regNumber = null;
		DealsService.my_location = null;
		// Every distance asserted below (such as "1.2 KM") is measured from this point, which the
		// shadow location manager hands out as the network provider's last known location.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5074);
		here.setLongitude(-0.1278);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// The service is created and sent one start command (flags 0, start id 1), and the test
		// keeps its controller so it can destroy the service later.
		service = Robolectric.buildService(DealsService.class).create().startCommand(0, 1);
	}

	/**
	 * setup takes the activity to resumed, but the deals come back asynchronously; polling until
	 * back_up_deals is set keeps the asserts from racing the load.
	 */
	private static DealsHome dealsHome() throws Exception {
		final DealsHome home = Robolectric.buildActivity(DealsHome.class).setup().get();
		until(() -> home.home_manager.back_up_deals != null);
		return home;
	}

	/** The row of the deals grid for the deal at index i of the page, made as the grid makes it. */
	private static View row(DealsHome home, int page, int i) {
		GridView grid = new GridView(home);
		home.home_manager.initialize_grid(page, home.getLayoutInflater().inflate(R.layout.deals_grid, null));
		return home.home_manager.deals_gridview.getAdapter().getView(i, null, grid);
	}

	/**
	 * Joins deal ids with spaces and trims the end, so deals 101 and 102 give "101 102" and an
	 * empty list gives "".
	 */
	private static String ids(ArrayList<Deals> deals) {
		String ids = "";
		for (Deals deal : deals)
			ids += deal.getDeal_id() + " ";
		return ids.trim();
	}

	/**
	 * Casts the found view to TextView, so the id must point at a TextView on the activity's
	 * current layout.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Ten deals at four per page gives 3 pages (10/4 rounded up), and the last page holds 2. The
	 * outer ViewPager with its 2 pages is a separate pager from the deals pager.
	 */
	@Test
	public void dealsHomeShowsEveryDealFourAPage() throws Exception {
		DealsHome home = dealsHome();
		assertEquals(DealsService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		assertEquals(2, ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(10, home.home_manager.all_deals.size());
		assertEquals(3, home.home_manager.deals_pager.getAdapter().getCount());
		assertEquals("Spice Garden", ((TextView) row(home, 0, 0).findViewById(R.id.dealer)).getText());
		assertEquals("Deal closing on : 31-12-2027", ((TextView) row(home, 0, 0).findViewById(R.id.deal_closed)).getText());
		assertEquals("1.2 KM", ((TextView) row(home, 0, 2).findViewById(R.id.distance)).getText());
		assertEquals(2, home.home_manager.deals_arr[2].length);
		assertFalse(home.findViewById(R.id.progress_bar).isShown());
		// stopped: its location updates end with it
		service.destroy();
		// With the service destroyed, the shadow location manager must have no listeners left
		// registered.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void pagesRoundUpAndNoDealsShowsComingSoon() throws Exception {
		DealsHome home = dealsHome();
		HomeManager manager = home.home_manager;
		// subList is copied into a new ArrayList so setData can't change back_up_deals. Eight
		// deals give 2 full pages, five give 2 pages with 1 deal on the second, and none give 0
		// pages and show coming_soon.
		manager.all_deals = new ArrayList<Deals>(manager.back_up_deals.subList(0, 8));
		manager.setData();
		assertEquals(2, manager.pages);
		assertEquals(4, manager.deals_arr[1].length);
		manager.all_deals = new ArrayList<Deals>(manager.back_up_deals.subList(0, 5));
		manager.setData();
		assertEquals(2, manager.pages);
		assertEquals(1, manager.deals_arr[1].length);
		assertFalse(home.findViewById(R.id.coming_soon).isShown());
		manager.all_deals = new ArrayList<Deals>();
		manager.setData();
		assertEquals(0, manager.pages);
		assertTrue(home.findViewById(R.id.coming_soon).isShown());
	}

	@Test
	public void searchFindsByCategorySubCategoryOrDealer() throws Exception {
		DealsHome home = dealsHome();
		HomeManager manager = home.home_manager;
		// The expected keyword count is written as a sum of three parts rather than as 18.
		assertEquals(2 + 8 + 8, manager.search_keywords.length);
		// a first search that matches nothing lists nothing and says so, until one matches
		manager.search_box.setText("Pizza Planet");
		// The search runs on an Enter key-down dispatched to the box; "Pizza Planet" matches no
		// keyword, so the list empties and coming_soon appears.
		manager.search_box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", ids(manager.all_deals));
		assertTrue(home.findViewById(R.id.coming_soon).isShown());
		manager.search_box.setText("Bars");
		manager.search_box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// "Bars" is matched as a sub-category and selects only deal 104, which also hides
		// coming_soon again.
		assertEquals("sub_category", manager.search_type);
		assertEquals("104", ids(manager.all_deals));
		assertFalse(home.findViewById(R.id.coming_soon).isShown());
		// find_search is called directly here, and search_type records which kind of keyword
		// matched, first a category and then a dealer.
		manager.find_search("Shopping");
		assertEquals("category", manager.search_type);
		assertEquals("106 107 108 109 110", ids(manager.all_deals));
		manager.find_search("Style Mart");
		assertEquals("dealer", manager.search_type);
		assertEquals("106 107", ids(manager.all_deals));
		// a text that is nowhere keeps the last type
		manager.find_search("Nothing like this");
		assertEquals("dealer", manager.search_type);
		assertEquals("", ids(manager.all_deals));
	}

	@Test
	public void categoryAndSubCategoryTabsFetchTheirDeals() throws Exception {
		final DealsHome home = dealsHome();
		// cats_clicked is passed the image2 view as if tapped; its deals are fetched from the
		// server, so the test polls until the list holds 5.
		home.cats_clicked(home.findViewById(R.id.image2));
		until(() -> home.home_manager.all_deals.size() == 5);
		assertEquals("101 102 103 104 105", ids(home.home_manager.all_deals));
		LinearLayout tabs = (LinearLayout) home.findViewById(R.id.sub_cat_linear);
		assertEquals(3, tabs.getChildCount());
		// getCreatedFromResId shows which drawable the tab's background was built from, here its
		// pressed image.
		assertEquals(R.drawable.restaurent_button_pressed, shadowOf(home.findViewById(R.id.image2).getBackground()).getCreatedFromResId());
		((LinearLayout) tabs.getChildAt(2)).getChildAt(0).performClick();
		until(() -> home.home_manager.all_deals.size() == 1);
		assertEquals("104", ids(home.home_manager.all_deals));
		// The full list in back_up_deals stays at 10 after both filtered fetches, so filters never
		// replace the backup.
		assertEquals(10, home.home_manager.back_up_deals.size());
	}

	@Test
	public void nearbyShowsTheDealsInRangeAndTheRangeDialogChangesIt() throws Exception {
		DealsHome home = dealsHome();
		// image1 switches to nearby mode, which with the starting range lists only 101 and 102 on
		// a single page.
		home.findViewById(R.id.image1).performClick();
		assertEquals("101 102", ids(home.home_manager.deals_to_display));
		assertEquals(1, home.home_manager.pages);

		home.findViewById(R.id.set_range).performClick();
		Dialog range = ShadowDialog.getLatestDialog();
		((SeekBar) range.findViewById(R.id.seekBar1)).setProgress(0);
		assertEquals(1, ((SeekBar) range.findViewById(R.id.seekBar1)).getProgress());
		((SeekBar) range.findViewById(R.id.seekBar1)).setProgress(2);
		assertEquals("Distance under : 2 KM.", ((TextView) range.findViewById(R.id.range)).getText().toString());
		range.findViewById(R.id.ok_image).performClick();
		// OK stores the chosen range in the deals preferences and rebuilds the nearby list, which
		// now also includes 103.
		assertEquals(2, home.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE).getInt(Preference.Deals.RANGE, 0));
		assertEquals("101 102 103", ids(home.home_manager.deals_to_display));

		// A second tap on image1 leaves nearby mode and shows all 10 deals; a third tap returns to
		// it, and then the search narrows the nearby list.
		home.findViewById(R.id.image1).performClick();
		assertEquals(10, home.home_manager.deals_to_display.size());
		// a search narrows the nearby list too
		home.findViewById(R.id.image1).performClick();
		home.home_manager.find_search("Fast Foods");
		assertEquals("103", ids(home.home_manager.deals_to_display));
	}

	@Test
	public void favouritesAreAddedListedAndRemoved() throws Exception {
		DealsHome home = dealsHome();
		// Each favourite tap asks for confirmation in an alert dialog, which answer confirms with
		// the positive button.
		row(home, 0, 0).findViewById(R.id.favourite).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		row(home, 0, 2).findViewById(R.id.favourite).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		android.content.SharedPreferences prefs = home.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE);
		// Favourite ids are kept in tap order joined by '#'. Each deal also gets its own key,
		// FAV_DEALS followed by its id, whose value joins that deal's fields with '#'.
		assertEquals("101#103", prefs.getString(Preference.Deals.FAV_DEALS, ""));
		assertEquals("2#103#Burger Point#4 Market Road#Dining#Fast Foods#Buy one burger, get one free#51.5155#-0.1410#31-03-2027",
				prefs.getString(Preference.Deals.FAV_DEALS + "103", ""));

		home.findViewById(R.id.image_favourite).performClick();
		assertTrue(home.findViewById(R.id.favourite_linear).isShown());
		LinearLayout list = (LinearLayout) home.findViewById(R.id.favourite_deals_inner);
		assertEquals(2, list.getChildCount());
		assertEquals("Burger Point", ((TextView) list.getChildAt(1).findViewById(R.id.dealer)).getText());
		assertEquals("1.2 KM", ((TextView) list.getChildAt(1).findViewById(R.id.distance)).getText());
		// Removing the first favourite leaves "103" and one row; removing that one too empties the
		// list and shows no_fav_deals.
		list.getChildAt(0).findViewById(R.id.favourite).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("103", prefs.getString(Preference.Deals.FAV_DEALS, ""));
		assertEquals(1, list.getChildCount());
		list.getChildAt(0).findViewById(R.id.favourite).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.findViewById(R.id.no_fav_deals).isShown());

		home.findViewById(R.id.deals_home).performClick();
		assertTrue(home.findViewById(R.id.pager).isShown());
	}

	@Test
	public void aTappedDealShowsItsDetailOtherAndSimilarDeals() throws Exception {
		final DealsHome home = dealsHome();
		// Tapping a row opens the detail section inside DealsHome. Its similar deals and other
		// deals load asynchronously, so the test waits for both before checking them.
		row(home, 0, 0).performClick();
		assertTrue(home.findViewById(R.id.deal_detail_linear).isShown());
		assertEquals("Spice Garden", text(home, R.id.dealer0));
		assertEquals("20% off on dinner", text(home, R.id.deal_desc0));
		final LinearLayout similar = (LinearLayout) home.findViewById(R.id.similar_deals_inner);
		until(() -> similar.getChildCount() == 2 && home.findViewById(R.id.other_deals).isShown());
		assertEquals(" - Free dessert with every main course", text(home, R.id.other_deals));
		assertEquals("Curry House", ((TextView) similar.getChildAt(1).findViewById(R.id.dealer)).getText());

		// Opening a similar deal reloads the detail for Curry House, whose other-deals section
		// ends up hidden.
		similar.getChildAt(1).performClick();
		assertEquals("Curry House", text(home, R.id.dealer0));
		until(() -> !home.findViewById(R.id.other_deals_linear).isShown());

		home.findViewById(R.id.deals_home).performClick();
		assertTrue(home.findViewById(R.id.pager).isShown());
		assertFalse(home.findViewById(R.id.deal_detail_linear).isShown());
	}

	@Test
	public void aDealIsSharedByMailTwitterAndFacebook() throws Exception {
		// The controller is kept because signIn needs it to pause and resume the activity around
		// the Facebook login.
		ActivityController<DealsHome> controller = Robolectric.buildActivity(DealsHome.class).setup();
		final DealsHome home = controller.get();
		until(() -> home.home_manager.back_up_deals != null);
		row(home, 0, 3).performClick();
		home.findViewById(R.id.social_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mail_share).performClick();
		Intent mail = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		// The mail share starts ACTION_VIEW on a mailto URI, with "Deal:" and the dealer in the
		// subject and the deal text as the body.
		assertTrue(mail.getData().toString().startsWith("mailto:?subject=Deal:The Oak Bar&body=Happy hours from 5 to 8 pm"));

		// no Twitter token: sign in first, then the tweet with the dealer's picture
		home.findViewById(R.id.social_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.twitter_share).performClick();
		// With no token stored, the first Twitter share signs in against the server and then posts
		// the "hi, again.." status. The server records its media[] part as a text ending in "
		// bytes".
		until(() -> holds("tweets", "status", "hi, again.."));
		assertNotNull(new TwitterSession(home).getAccessToken());
		JSONArray tweets = held("tweets");
		assertTrue(tweets.getJSONObject(tweets.length() - 1).optString("media[]").endsWith(" bytes"));
		// With the token now saved, a second share posts the deal text followed by " @ " and the
		// dealer name.
		row(home, 0, 3).performClick();
		home.findViewById(R.id.social_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.twitter_share).performClick();
		until(() -> holds("tweets", "status", "Happy hours from 5 to 8 pm @ The Oak Bar"));

		// no Facebook token: sign in through the stand-in, then the story on the wall
		home.findViewById(R.id.social_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.facebook_share).performClick();
		// The Facebook share starts the login activity for a result, and signIn completes it and
		// delivers the result back before the story reaches the feed.
		signIn(controller);
		until(() -> holds("feed", "description", "Happy hours from 5 to 8 pm"));
		String token = home.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).getString("access_token", null);
		assertTrue(home.facebookSupport.isSessionValid());
		row(home, 0, 1).performClick();
		home.findViewById(R.id.social_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.facebook_share).performClick();
		until(() -> holds("feed", "description", "Free dessert with every main course"));
		// The second Facebook share reuses the stored session, so the saved access token must be
		// unchanged.
		assertEquals(token, home.getSharedPreferences("facebook-credentials", Context.MODE_PRIVATE).getString("access_token", null));
	}

	@Test
	public void theMapShowsTheDealerMeTheNearbyDealersAndTheRoute() throws Exception {
		final DealsHome home = dealsHome();
		// Row 0 of page 1 is Curry House, and the map needs its similar deals loaded first, so the
		// test waits for them.
		row(home, 1, 0).performClick();
		assertEquals("Curry House", text(home, R.id.dealer0));
		final LinearLayout similar = (LinearLayout) home.findViewById(R.id.similar_deals_inner);
		until(() -> similar.getChildCount() == 2);
		home.findViewById(R.id.map_deals).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		final DealMap map = Robolectric.buildActivity(DealMap.class, intent).setup().get();
		final GoogleMap google = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Markers come in order: the dealer, then the device position, then nearby dealers. Marker
		// 1's latitude is the fixed test location set in atSpiceGarden.
		assertEquals("Curry House|My Location|Spice Garden|Spice Garden", titles(google));
		assertEquals(51.5074, google.getMarkers().get(1).getPosition().latitude, 1e-9);
		// The route is fetched asynchronously and arrives as one polyline of 3 points.
		until(() -> google.getPolylines().size() == 1);
		assertEquals(3, google.getPolylines().get(0).getPoints().size());
		assertEquals(-0.12, google.getPolylines().get(0).getPoints().get(2).longitude, 1e-9);

		TextView label = (TextView) map.findViewById(R.id.text);
		// Each tap on the label moves to the next map type: two taps give hybrid, and five taps in
		// all lead back to normal.
		label.performClick();
		label.performClick();
		assertEquals("MAP HYBRID", label.getText().toString());
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, google.getMapType());
		label.performClick();
		label.performClick();
		label.performClick();
		assertEquals("MAP NORMAL", label.getText().toString());

		// The system back press leaves the map open; only the screen's own back_clicked finishes
		// it.
		map.onBackPressed();
		assertFalse(map.isFinishing());
		map.back_clicked(null);
		assertTrue(map.isFinishing());
	}

	/** Map services missing on the device: the map fragment gives no map. */
	@Implements(MapFragment.class)
	public static class NoMap {
		@Implementation
		protected GoogleMap getMap() {
			return null;
		}
	}

	@Test
	@Config(shadows = NoMap.class, instrumentedPackages = "com.google.android.gms.maps")
	public void withoutAMapTheMapScreenSaysSo() {
		// LAT and LONG are passed as strings, as DealMap reads them. With no map a toast reports
		// it, and tapping the label leaves it at "MAP NORMAL".
		Intent intent = new Intent(app, DealMap.class).putExtra("LAT", "51.5074").putExtra("LONG", "-0.1278")
				.putExtra("DEALER_NAME", "Spice Garden");
		DealMap map = Robolectric.buildActivity(DealMap.class, intent).setup().get();
		assertEquals("Sorry! unable to create maps", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.text).performClick();
		assertEquals("MAP NORMAL", text(map, R.id.text));
	}

	/**
	 * Joins marker titles in map order with '|', adding no separator before the first.
	 */
	private static String titles(GoogleMap map) {
		String titles = "";
		for (com.google.android.gms.maps.model.MarkerOptions marker : map.getMarkers())
			titles += (titles.isEmpty() ? "" : "|") + marker.getTitle();
		return titles;
	}

	@Test
	public void dealDetailShowsItsExtrasAndOpensASimilarDeal() throws Exception {
		// DEALER_DISTANCE is a float extra; 2.6f shows as "2.6 KM".
		Intent intent = new Intent(app, DealDetail.class).putExtra("DEAL_ID", "106").putExtra("DEALER_ID", "5")
				.putExtra("DEALER_NAME", "Style Mart").putExtra("DEALER_ADDRESS", "1 Mall Avenue")
				.putExtra("DEALER_DISTANCE", 2.6f).putExtra("DEAL_DESC", "Flat 40% off on jackets")
				.putExtra("DEAL_CATEGORY", "Shopping").putExtra("DEAL_SUB_CATEGORY", "");
		final DealDetail detail = Robolectric.buildActivity(DealDetail.class, intent).setup().get();
		assertEquals("Style Mart|1 Mall Avenue|2.6 KM|Flat 40% off on jackets", text(detail, R.id.dealer) + "|"
				+ text(detail, R.id.address0) + "|" + text(detail, R.id.distance) + "|" + text(detail, R.id.deal_desc0));
		final LinearLayout similar = (LinearLayout) detail.findViewById(R.id.similar_deals_inner);
		// Similar and other deals load asynchronously, so the test waits until all four similar
		// rows and the other-deals text are shown.
		until(() -> similar.getChildCount() == 4 && detail.findViewById(R.id.other_deals).isShown());
		assertEquals(" - Second pair at half price", text(detail, R.id.other_deals));

		// The third similar row starts a new DealDetail, and its intent carries deal 109's id,
		// dealer, sub-category and distance as extras.
		similar.getChildAt(2).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals("109|Gadget World|Electronics|2.4", next.getStringExtra("DEAL_ID") + "|" + next.getStringExtra("DEALER_NAME")
				+ "|" + next.getStringExtra("DEAL_SUB_CATEGORY") + "|" + next.getFloatExtra("DEALER_DISTANCE", 0));
		DealDetail opened = Robolectric.buildActivity(DealDetail.class, next).setup().get();
		assertEquals("Gadget World", text(opened, R.id.dealer));

		// As on the map, the system back press is ignored, and only the back2 button finishes the
		// screen.
		detail.onBackPressed();
		assertFalse(detail.isFinishing());
		detail.findViewById(R.id.back2).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void cardsAreAddedEditedBrowsedAndDeleted() throws Exception {
		// A registered number makes the cards section show logout_cards.
		BaseActivity.regNumber = "5555001";
		DealsHome home = dealsHome();
		home.findViewById(R.id.image_manage_card).performClick();
		assertTrue(home.findViewById(R.id.logout_cards).isShown());
		Calendar now = Calendar.getInstance();
		addCard(home, R.id.card_visa, "4111111111111111", now.get(Calendar.YEAR) + 1, Calendar.MARCH);
		// Expiries are formatted as a short month name, a comma and the year, for example "Mar,
		// 2031".
		assertEquals("Mar, " + (now.get(Calendar.YEAR) + 1), home.expiry);
		addCard(home, R.id.card_master, "5500000000000004", now.get(Calendar.YEAR), now.get(Calendar.MONTH));
		addCard(home, R.id.card_american, "3714496353984312", now.get(Calendar.YEAR) + 2, Calendar.JUNE);
		Gallery cards = (Gallery) home.findViewById(R.id.cards);
		assertEquals(3, cards.getAdapter().getCount());
		android.content.SharedPreferences prefs = home.getSharedPreferences(Preference.CARDS_PREF, Context.MODE_PRIVATE);
		assertEquals(3, prefs.getInt(Preference.NO_OF_CARDS, 0));
		// Card keys are numbered from 1 in the order added, so CARD_TYPE + 2 is the second card,
		// the MasterCard.
		assertEquals(Card.CardType.MASTER_CARD, prefs.getString(Preference.Card.CARD_TYPE + 2, ""));

		// a new section reads the cards back
		home.findViewById(R.id.deals_home).performClick();
		home.findViewById(R.id.image_manage_card).performClick();
		cards = (Gallery) home.findViewById(R.id.cards);
		assertEquals(3, cards.getAdapter().getCount());
		// The Gallery needs a looper pass after setSelection before it lays out; right then moves
		// the selection from 0 to 1.
		cards.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.right).performClick();
		assertEquals(1, cards.getSelectedItemPosition());

		// the second card edited while the first is no longer laid out: its own view shows the
		// change, with its own expiry
		cards.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// With card 3 selected, child 0 is the leftmost laid-out view, which shows the second card
		// (sr_no "2").
		View second = cards.getChildAt(0);
		assertEquals("2", ((TextView) second.findViewById(R.id.sr_no)).getText().toString());
		second.findViewById(R.id.edit_image).performClick();
		assertEquals("Edit Card", text(home, R.id.title));
		assertEquals("5500000000000004", text(home, R.id.card_no_edit));
		((EditText) home.findViewById(R.id.card_no_edit)).setText("5105105105105100");
		home.findViewById(R.id.submit_image).performClick();
		assertEquals("5105105105105100", prefs.getString(Preference.Card.CARD_NO + 2, ""));
		assertEquals("Card No:\n5105105105105100|Expiry: " + home.getFormatedExpiry(now.get(Calendar.MONTH), now.get(Calendar.YEAR)),
				((TextView) second.findViewById(R.id.card_number)).getText() + "|" + ((TextView) second.findViewById(R.id.card_expiry)).getText());

		// An unattached view for card 1 comes from the adapter, and deleting it through the
		// yes_image dialog shifts the edited card down to key 1.
		View first = cards.getAdapter().getView(0, null, cards);
		first.findViewById(R.id.delete_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_image).performClick();
		assertEquals(2, prefs.getInt(Preference.NO_OF_CARDS, 0));
		assertEquals("5105105105105100", prefs.getString(Preference.Card.CARD_NO + 1, ""));

		// proceed leaves the cards section and goes back to the deals pager.
		home.findViewById(R.id.proceed).performClick();
		assertTrue(home.findViewById(R.id.pager).isShown());
	}

	/**
	 * Each step uses the app's own controls, the type button, the number field, the date picker
	 * and submit, so every card goes through the full check.
	 */
	private static void addCard(DealsHome home, int type, String number, int year, int month) {
		home.card_clicked(home.findViewById(type));
		((EditText) home.findViewById(R.id.card_no_edit)).setText(number);
		home.findViewById(R.id.expiry_edit).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// The day is today when the target month is this month and the 1st otherwise, so the
		// picked date is never before today. Next year's March, for example, gets day 1.
		picker.updateDate(year, month, now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month ? now.get(Calendar.DAY_OF_MONTH) : 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.submit_image).performClick();
	}

	@Test
	public void cardsNeedATypeSixteenDigitsAndAnExpiryNotPast() throws Exception {
		DealsHome home = dealsHome();
		home.findViewById(R.id.image_manage_card).performClick();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		home.card_yr = lastMonth.get(Calendar.YEAR);
		home.card_month = lastMonth.get(Calendar.MONTH);
		((EditText) home.findViewById(R.id.card_no_edit)).setText("411111111111111");
		home.findViewById(R.id.submit_image).performClick();
		assertEquals("Invalid expiry date|Select a card.|Invalid card",
				text(home, R.id.expiry_message) + "|" + text(home, R.id.card_message) + "|" + text(home, R.id.card_no_message));
		home.card_clicked(home.findViewById(R.id.card_american));
		((EditText) home.findViewById(R.id.card_no_edit)).setText("4111111111111111");
		home.findViewById(R.id.submit_image).performClick();
		assertEquals(0, ((Gallery) home.findViewById(R.id.cards)).getAdapter().getCount());
		home.card_month = Calendar.getInstance().get(Calendar.MONTH);
		home.card_yr = Calendar.getInstance().get(Calendar.YEAR);
		home.findViewById(R.id.submit_image).performClick();
		assertEquals(1, ((Gallery) home.findViewById(R.id.cards)).getAdapter().getCount());
		// the next card needs its own type, and the same type can be picked again
		home.card_month = Calendar.getInstance().get(Calendar.MONTH);
		home.card_yr = Calendar.getInstance().get(Calendar.YEAR);
		((EditText) home.findViewById(R.id.card_no_edit)).setText("4111111111111111");
		// After a save the type choice is cleared, so the next submit says "Select a card." until
		// a type, even the same one, is picked again.
		home.findViewById(R.id.submit_image).performClick();
		assertEquals("Select a card.", text(home, R.id.card_message));
		assertEquals(1, ((Gallery) home.findViewById(R.id.cards)).getAdapter().getCount());
		home.card_clicked(home.findViewById(R.id.card_american));
		assertEquals(R.drawable.american_checked, shadowOf(home.findViewById(R.id.card_american).getBackground()).getCreatedFromResId());

		// getFormatedExpiry(Calendar.DECEMBER, 2027) gives "Dec, 2027", and getCalenderFromExpiry
		// parses it back to the same month and year. Month 12 lies outside the months Calendar
		// knows, so only the year "2027" comes out.
		assertEquals("Dec, 2027", home.getFormatedExpiry(Calendar.DECEMBER, 2027));
		Calendar back = home.getCalenderFromExpiry("Dec, 2027");
		assertEquals(Calendar.DECEMBER + " " + 2027, back.get(Calendar.MONTH) + " " + back.get(Calendar.YEAR));
		assertEquals("2027", home.getFormatedExpiry(12, 2027));
	}

	@Test
	public void nearbySectionAndTheLogoutImages() throws Exception {
		BaseActivity.regNumber = "5555002";
		DealsHome home = dealsHome();
		home.findViewById(R.id.image_nearby).performClick();
		assertTrue(home.findViewById(R.id.nearby_linear).isShown());
		assertTrue(home.findViewById(R.id.logout).isShown());
		// logout clears the static number and hides the logout image. The app then starts
		// MyWorldHome, which the test polls for.
		home.logout(home.findViewById(R.id.logout));
		assertNull(BaseActivity.regNumber);
		home.findViewById(R.id.image_nearby).performClick();
		assertFalse(home.findViewById(R.id.logout).isShown());
		until(() -> MyWorldHome.class.getName().equals(next(home)));
	}

	/**
	 * Each call takes the next recorded started intent off the shadow's list, so polling in a loop
	 * looks at each started activity once. It returns null when none has started.
	 */
	private static String next(DealsHome home) {
		Intent next = shadowOf(home).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}
