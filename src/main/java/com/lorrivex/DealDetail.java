/*
 * Shows one deal's details from the launching Intent's extras, then fills two lists from two
 * AQuery ajax requests started in onCreate: the dealer's other deals as a text block, and deals in
 * the same category and sub-category as tappable rows. Tapping a row relaunches this same activity
 * with that deal's extras plus the location read at creation and the coordinates and names of all
 * listed deals. The flag back_pressed links the two on-screen buttons to onBackPressed, so the
 * system back key alone does not close the screen.
 */
package com.lorrivex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorrivex.utils.Deals;
import com.lorrivex.utils.URL;
import com.google.android.gms.maps.model.LatLng;
import com.jalsavex.home.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealDetail extends Activity{

	AQuery aq;
	/**
	 * deal_id is the current deal, compared in getSimilarDeals to leave it out of the similar
	 * list; deal_cat and deal_sub_cat form that list's query.
	 */
	String deal_id, deal_cat, deal_sub_cat;
	LinearLayout similar_deals_inner;
	/**
	 * Read once in onCreate and passed on as MY_LAT and MY_LNG when a similar row is tapped.
	 */
	LatLng myLatLng;
	/**
	 * Set true only by the two on-screen buttons; onBackPressed checks it before finishing.
	 */
	boolean back_pressed  = false;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView, so these calls stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide status bar
	    
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		setContentView(R.layout.deal_detail);
		
		// These extra keys match the ones put on in the similar-row click handler, so a relaunch
		// from a row reads its data the same way.
		deal_id = getIntent().getStringExtra("DEAL_ID");
		deal_cat = getIntent().getStringExtra("DEAL_CATEGORY");
		deal_sub_cat = getIntent().getStringExtra("DEAL_SUB_CATEGORY");

		similar_deals_inner = (LinearLayout)findViewById(R.id.similar_deals_inner);
		
		myLatLng = DealsService.getMyLatLng();
		
		aq = new AQuery(this);
		// Both requests are started before the static views below are filled; their callbacks run
		// later and each writes only to its own views.
		getOtherDealsByDealer(URL.DealersService.getOtherDealsByDealer+"dealer_id="+getIntent().getStringExtra("DEALER_ID")+"&deal_id="+getIntent().getStringExtra("DEAL_ID"));
		getSimilarDeals(URL.DealersService.getFilteredDeals+"?cat="+deal_cat+"&sub_cat="+deal_sub_cat);
		
		ImageView search_icon = (ImageView)findViewById(R.id.search_icon);
		search_icon.setVisibility(View.GONE);
		
		TextView dealer = (TextView)findViewById(R.id.dealer);
		dealer.setText(getIntent().getStringExtra("DEALER_NAME"));
		
		TextView address = (TextView)findViewById(R.id.address0);
		address.setText(getIntent().getStringExtra("DEALER_ADDRESS"));
		
		TextView distance = (TextView)findViewById(R.id.distance);
		// getFloatExtra falls back to 0, so a missing distance shows as "0.0 KM".
		distance.setText(getIntent().getFloatExtra("DEALER_DISTANCE", 0)+" KM");
		
		TextView deal = (TextView)findViewById(R.id.deal_desc0);
		deal.setText(getIntent().getStringExtra("DEAL_DESC"));
		
		ImageView image = (ImageView)findViewById(R.id.image);
		// Thumbnail is cached in memory and on file, sized toward width 80 with aspect ratio 1.0;
		// the dealer id is appended directly to the base path.
		aq.id(image).image(URL.DealersService.getDealerThumbnail+getIntent().getStringExtra("DEALER_ID"), true, true,80, 0, null, -1, 1.0f);

		ImageView back2 = (ImageView)findViewById(R.id.back2);
		back2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before calling onBackPressed so the override passes the call through to the
				// system.
				back_pressed = true;
				onBackPressed();
			}
		});
		
		// Behaves like the back button: it finishes this screen rather than opening another.
		ImageView deals_home = (ImageView)findViewById(R.id.deals_home);
		deals_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back_pressed = true;
				onBackPressed();
			}
		});
	

	}
	
	/**
	 * Reads the "other deals" array. When it is non-empty, no_deal is hidden and other_deals
	 * shown; when it is empty, the label and container are hidden. The descriptions are then
	 * joined, each prefixed " - " with newlines only between, so "A","B" becomes " - A\n - B". A
	 * null json leaves the layout untouched.
	 */
	public void getOtherDealsByDealer(String url)
	{
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback (String url, JSONObject json, AjaxStatus status){
				try
				{
					if(json != null)
					{
						// getJSONArray throws JSONException when the key is missing or not an
						// array, which skips to the catch and leaves the views as laid out.
						JSONArray jsonArray = json.getJSONArray("other deals");
						if(jsonArray.length() > 0)
						{
							TextView no_deal = (TextView)findViewById(R.id.no_deal);
							no_deal.setVisibility(View.GONE);
							TextView other_deals = (TextView)findViewById(R.id.other_deals);
							other_deals.setVisibility(View.VISIBLE);
						}
						else
						{
							TextView other_deals_label = (TextView)findViewById(R.id.other_deals_label);
							other_deals_label.setVisibility(View.GONE);
							LinearLayout other_deals_linear = (LinearLayout)findViewById(R.id.other_deals_linear);
							other_deals_linear.setVisibility(View.GONE);
						}
						String str = "";
						for (int i = 0; i < jsonArray.length(); ++i) {
						    JSONObject rec = jsonArray.getJSONObject(i);
						    String deal_desc = "";
						    // A missing DEAL_DESC keeps the empty string, so that line still shows
						    // " - ".
						    try{ deal_desc = rec.get("DEAL_DESC").toString(); }catch(Exception e){}
						    str += " - " + deal_desc;
						    if(i < jsonArray.length() - 1)
						    	str += "\n";
						}
					    TextView other_deals = (TextView)findViewById(R.id.other_deals);
					    other_deals.setText(str);
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
					Log.e("error", e.toString());
				}
			
			}
		});
	}
	
	/**
	 * Builds Deals from the "dealers" array, dropping the current deal, then inflates one
	 * deals_view row per remaining deal into similar_deals_inner.
	 */
	public void getSimilarDeals(String url)
	{
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback (String url, JSONObject json, AjaxStatus status){
				ArrayList<Deals> filtered_deals = new ArrayList<Deals>();
				try
				{
					if(json != null)
					{
						JSONArray jsonArray = json.getJSONArray("dealers");
						
						// Hides the section whenever exactly one result arrives, whether or not it
						// is the current deal; zero results leave it visible but empty.
						if(jsonArray.length() == 1)
						{
							LinearLayout similar_deals_linear = (LinearLayout)findViewById(R.id.similar_deals_linear);
							similar_deals_linear.setVisibility(View.GONE);
						}
						
						//filter out same deal
						for (int i = 0; i < jsonArray.length(); ++i) {
						    JSONObject rec = jsonArray.getJSONObject(i);
						    // Any of these required keys missing throws JSONException, which ends
						    // the whole callback before removeAllViews, so rows from an earlier
						    // response stay.
						    String dealer_id = rec.get("DEALER_ID").toString();
						    String deal_id = rec.get("DEAL_ID").toString();
						    String dealer_name = rec.get("DEALER_NAME").toString();
						    String dealer_address = rec.get("DEALER_ADDRESS").toString();
						    String deal_cat = rec.get("DEAL_CATEGORY").toString();
						    String deal_sub_cat = rec.get("DEAL_SUB_CATEGORY").toString();
						    String deal_closed = rec.get("DEAL_CLOSED").toString();
						    String deal_desc = "";
						    try{ deal_desc = rec.get("DEAL_DESC").toString(); }catch(Exception e){}
						    String loc_latitude = rec.get("LOC_LATITUDE").toString();
						    String loc_longitude = rec.get("LOC_LONGITUDE").toString();
						    
						    // The local deal_id shadows the field, hence DealDetail.this; the ids
						    // are compared as strings.
						    if(!deal_id.equals(DealDetail.this.deal_id))
						    {
						    	Deals deal = new Deals(dealer_id, deal_id, dealer_name, dealer_address, deal_cat, deal_sub_cat, deal_desc, deal_closed);
						    	deal.setLoc_latitude(loc_latitude);
						    	deal.setLoc_longitude(loc_longitude);
						    	filtered_deals.add(deal); 
						   }
						}
						
						// Called before distances are read below, on the same filtered list.
						DealsService.setLocationOnDeals(filtered_deals);
						// Parallel lists in filtered order, so one index refers to the same deal
						// in all three; they travel as the NEARBY_* extras.
						final ArrayList<String> nearby_lat = new ArrayList<String>();
						final ArrayList<String> nearby_lng = new ArrayList<String>();
						final ArrayList<String> dealer_names = new ArrayList<String>();
						
						for(int i = 0; i < filtered_deals.size(); i++)
						{
							Deals deal = filtered_deals.get(i);
							nearby_lat.add(deal.getLoc_latitude());
							nearby_lng.add(deal.getLoc_longitude());
							dealer_names.add(deal.getDealer_name());
						}
						

						// Clears earlier rows so a repeated response does not duplicate them.
						similar_deals_inner.removeAllViews();
						
						for(int i = 0; i < filtered_deals.size(); i++)
						{
							LayoutInflater li = getLayoutInflater();
							final View v = li.inflate(R.layout.deals_view, null);
							
							final Deals _deal = filtered_deals.get(i);
							
							LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					        lp.setMargins(0, 5, 0, 0);
					        v.setLayoutParams(lp);
							
							ImageView image = (ImageView)v.findViewById(R.id.image);
							TextView dealer = (TextView)v.findViewById(R.id.dealer);
							TextView deal = (TextView)v.findViewById(R.id.deal);
							final TextView distance = (TextView)v.findViewById(R.id.distance);
							dealer.setText(filtered_deals.get(i).getDealer_name());
							deal.setText(filtered_deals.get(i).getDeal_desc());
							// Truncates to one decimal after dividing by 1000 in total: 12345
							// becomes 123.45, then 123, then 12.3 shown as "12.3 KM".
							final float dist0 = (int) (filtered_deals.get(i).getDistance() / 100.0);
							final float dist = dist0 / 10;
							distance.setText(dist+" KM");
							
							aq.id(image).image(URL.DealersService.getDealerThumbnail+filtered_deals.get(i).getDealer_id(), true, true,80, 0, null, -1, 1.0f);
						
							v.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opens a new DealDetail for the tapped deal; CLEAR_TOP
									// removes activities above an existing DealDetail in the task
									// rather than stacking on them.
									Intent intent = new Intent(DealDetail.this, DealDetail.class);
									intent.putExtra("DEALER_ID", _deal.getDealer_id());
									intent.putExtra("DEALER_NAME", _deal.getDealer_name());
									intent.putExtra("DEALER_ADDRESS", _deal.getDealer_address());
									// Sends the already truncated value, so the next screen shows
									// the same distance as this row.
									intent.putExtra("DEALER_DISTANCE", dist);
									intent.putExtra("DEAL_ID", _deal.getDeal_id());
									intent.putExtra("DEAL_DESC", _deal.getDeal_desc());
									intent.putExtra("DEAL_CATEGORY", _deal.getDeal_cat());
									intent.putExtra("DEAL_SUB_CATEGORY", _deal.getDeal_sub_cat());
									
									intent.putExtra("MY_LAT", myLatLng.latitude);
									intent.putExtra("MY_LNG", myLatLng.longitude);
									intent.putStringArrayListExtra("NEARBY_LAT", nearby_lat);
									intent.putStringArrayListExtra("NEARBY_LNG", nearby_lng);
									intent.putStringArrayListExtra("NEARBY_DEALER", dealer_names);
									
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									
									DealDetail.this.startActivity(intent);
									
								}
							});
							similar_deals_inner.addView(v);
						}
					}
				} 
				catch (JSONException e) {
					e.printStackTrace();
					Log.e("error", e.toString());
				}
		}
		});
	}
	
	/**
	 * Any call that arrives without back_pressed set, including the system back key, is ignored.
	 */
	@Override
	public void onBackPressed() {
		// only leave when one of the back buttons was tapped
		if(back_pressed)
	    	super.onBackPressed();
	}
}
