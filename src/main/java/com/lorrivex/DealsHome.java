/*
 * Builds the deals screen once: starts DealsService, fills the pager and wires the header icons,
 * then switches among five sections so only one is visible. Each icon shows its section and hands
 * the loading to a manager made for that click; CardManager is kept because the card callbacks go
 * to it. The Facebook sign-in result is passed to the active session that FacebookSupport.login
 * opens.
 */
package com.lorrivex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.facebook.Session;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;
import com.lorrivex.social.FacebookSupport;
import com.lorrivex.utils.Deals;
import com.lorrivex.utils.URL;
import com.minedor.WebServiceHelper;

/**
 * The deals screen: the pager of categories and deals, and the deal detail, favourites, cards and
 * nearby sections that replace it. The header's deals_home returns to the pager.
 */
public class DealsHome extends DealsBase implements View.OnClickListener {

	HomeManager home_manager;
	boolean home_data_set = false;
	/** The deal the detail section shows. */
	Deals deal_detail;
	FacebookSupport facebookSupport;
	CardManager card_manager;

	/**
	 * show() hides every section listed here except the chosen one, so a new section must be added
	 * here or it stays visible beside the others.
	 */
	private int[] sections = { R.id.pager, R.id.deal_detail_linear, R.id.favourite_linear, R.id.manage_card_linear, R.id.nearby_linear };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deals_home);
		facebookSupport = new FacebookSupport(this);
		home_manager = new HomeManager(this);
		startService(new Intent(this, DealsService.class));
		((ViewPager) findViewById(R.id.pager)).setAdapter(new DealsPagerAdapter(getSupportFragmentManager(), this));
		findViewById(R.id.deal_detail_linear).setOnClickListener(this);
		findViewById(R.id.deals_home).setOnClickListener(this);
		findViewById(R.id.image_favourite).setOnClickListener(this);
		findViewById(R.id.image_manage_card).setOnClickListener(this);
		findViewById(R.id.image_nearby).setOnClickListener(this);
		show(R.id.pager);
	}

	/** Hands the Facebook sign-in screen's result to the session, as MyWorldHome does. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.deal_detail_linear:
			show(R.id.deal_detail_linear);
			new DealDetailManager(this).load_deal();
			break;
		case R.id.image_favourite:
			show(R.id.favourite_linear);
			new FavouriteManager(this).load_fav_deals();
			break;
		case R.id.image_manage_card:
			show(R.id.manage_card_linear);
			// card_clicked and move_card use this field, so they need the manage-cards section to
			// have been opened first; before that, card_manager is null.
			card_manager = new CardManager(this);
			card_manager.load();
			break;
		case R.id.image_nearby:
			show(R.id.nearby_linear);
			new NearbyManager(this);
			break;
		// deals_home and any other view given this listener land here and return to the pager.
		default:
			show(R.id.pager);
		}
	}

	/**
	 * Shows one section; the share icon belongs to the deal detail, the way back to every section
	 * but the pager.
	 */
	private void show(int section) {
		for (int id : sections)
			findViewById(id).setVisibility(id == section ? View.VISIBLE : View.GONE);
		findViewById(R.id.deals_home).setVisibility(section == R.id.pager ? View.GONE : View.VISIBLE);
		findViewById(R.id.social_icon).setVisibility(section == R.id.deal_detail_linear ? View.VISIBLE : View.GONE);
		// The title is hidden for every section.
		findViewById(R.id.title).setVisibility(View.GONE);
	}

	public void cats_clicked(View v) {
		home_manager.cats_clicked(v);
	}

	public void card_clicked(View v) {
		card_manager.card_clicked(v);
	}

	public void move_card(View v) {
		card_manager.move_card(v);
	}

	public void logout(View v) {
		// Unlike the logout in BaseActivity, this leaves location sharing and SendLocationService
		// as they are; it sends the number before clearing it, then hides the tapped view.
		new WebServiceHelper(this).logout(BaseActivity.regNumber, URL.logout);
		BaseActivity.regNumber = null;
		BaseActivity.name = null;
		v.setVisibility(View.GONE);
	}
}
