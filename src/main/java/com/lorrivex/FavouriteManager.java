/*
 * Shows the user's favourite deals, stored in the DealsHome activity's private shared preferences,
 * as a list of inflated rows. load_fav_deals parses the stored records into Deals objects and
 * hands them to display_fav_deals, which rebuilds the row container. Each row's cross icon asks
 * for confirmation and calls remove_from_pref, which rewrites the stored id list and redraws. The
 * manager keeps the parsed deals and their ids in two lists that must stay in step with the
 * preference store.
 */
package com.lorrivex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lorrivex.utils.Deals;
import com.lorrivex.utils.Preference;
import com.lorrivex.utils.URL;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;

import java.util.ArrayList;

public class FavouriteManager {

	Context context; DealsHome activity; SharedPreferences fav_pref; SharedPreferences.Editor editor; AQuery aq;
	LinearLayout favourite_deals_inner;
	ArrayList<Deals> fav_deals = new ArrayList<Deals>();
	ArrayList<String>  fav_deals_str = new ArrayList<String>();
	
	
	public FavouriteManager(Context context)
	{
		this.context = context;
		// The cast requires the context to be a DealsHome, since display_fav_deals later writes
		// its deal_detail field.
		activity = ((DealsHome)context);
		fav_pref = activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE);
		editor =  fav_pref.edit();
		aq = new AQuery(activity);
		initialize();
	}
	
	
	 
	/**
	 * Views are looked up once here, so the activity's layout must already contain these ids when
	 * the manager is built.
	 */
	public void initialize()
	{
		favourite_deals_inner = (LinearLayout)activity.findViewById(R.id.favourite_deals_inner);
		((ImageView)activity.findViewById(R.id.social_icon)).setVisibility(View.GONE); 
		initialize_logout();
	}
	
	
	public void load_fav_deals()
	{
		 fav_deals_str.clear();
		 fav_deals.clear();
		String fav_ids = fav_pref.getString(Preference.Deals.FAV_DEALS, null);
		if(fav_ids==null || fav_ids.equals(""))
			return;
		
		// FAV_DEALS holds the "#"-joined ids; each deal's fields are stored "#"-joined under FAV_DEALS+id
		String [] ids = fav_ids.split("#");
		for(String id : ids)
		{
			fav_deals_str.add(id);
			// A stored record must split into at least ten fields: indices 0 to 6 and 9 go to the
			// constructor, and 7 and 8 are the latitude and longitude.
			String fd[] = fav_pref.getString(Preference.Deals.FAV_DEALS+id, "").split("#");
			Deals deal = new Deals(fd[0], fd[1], fd[2], fd[3], fd[4], fd[5], fd[6], fd[9]);
			deal.setLoc_latitude(fd[7]);
			deal.setLoc_longitude(fd[8]);
			fav_deals.add(deal);
		}
		
		DealsService.setLocationOnDeals(fav_deals);
		display_fav_deals();
	}
	
	
	public void display_fav_deals()
	{
		favourite_deals_inner.removeAllViews();
		
		if(fav_deals.size()>0)
			((TextView)activity.findViewById(R.id.no_fav_deals)).setVisibility(View.GONE);
		else
			((TextView)activity.findViewById(R.id.no_fav_deals)).setVisibility(View.VISIBLE);
		
		// The container is emptied first, so each call rebuilds every row from fav_deals.
		for(int i=0;i<fav_deals.size();i++)
		{
			View v = activity.getLayoutInflater().inflate(R.layout.deals_view, null);
			
			final Deals _deal = fav_deals.get(i);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0,5,0,0);
			v.setLayoutParams(params);
			
			ImageView image = (ImageView)v.findViewById(R.id.image);
			
			TextView dealer = (TextView)v.findViewById(R.id.dealer);
			TextView deal = (TextView)v.findViewById(R.id.deal);
			TextView distance = (TextView)v.findViewById(R.id.distance);
			

			dealer.setText(fav_deals.get(i).getDealer_name());
			deal.setText(fav_deals.get(i).getDeal_desc());
			// Truncates to one decimal place rather than rounding: a distance of 2345 gives 23.45,
			// cut to 23, then 2.3, shown as "2.3 KM".
			float dist2 = (int)(fav_deals.get(i).getDistance()/100.0)/10.0F;
			distance.setText(dist2+" KM");
			
			final ImageView favourite = (ImageView)v.findViewById(R.id.favourite);
			favourite.setBackgroundResource(R.drawable.cross);
			// The tag carries the deal id, which the dialog handler reads back when the user
			// confirms.
			favourite.setTag(fav_deals.get(i).getDeal_id());
			favourite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DialogInterface.OnClickListener click_handler = new DialogInterface.OnClickListener()
					
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch(which)
							{	
								case DialogInterface.BUTTON_POSITIVE:
									
									remove_from_pref(favourite.getTag().toString());	
									
								break;
									
							}
							
							// Runs for both Yes and No, so the list is always reloaded from
							// preferences after the dialog closes.
							load_fav_deals();	
							
						}
						
					};
					
					new AlertDialog.Builder(activity)
						.setMessage("Remove from favourite..?")
						.setPositiveButton("Yes",click_handler)
						.setNegativeButton("No",click_handler).show();
					
				}
			});
			
			// The thumbnail URL is the dealer-service base plus the dealer id.
			aq.id(image).image(URL.DealersService.getDealerThumbnail+fav_deals.get(i).getDealer_id(),true,true,80,0,
					null,-1,1.0F);
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Stores the chosen deal on the activity, then simulates a click on the detail
					// tab so it opens.
					activity.deal_detail = _deal;
					((LinearLayout)activity.findViewById(R.id.deal_detail_linear)).performClick();
				}
			});
			
			favourite_deals_inner.addView(v);
		}	
		
		
	}
	
	
	public void remove_from_pref(String deal_id)
	{
		editor.remove(Preference.Deals.FAV_DEALS).commit();
		editor.remove(Preference.Deals.FAV_DEALS+deal_id).commit();
		fav_deals_str.remove(deal_id);
		
		// Rejoins the remaining ids with "#" and no leading separator: removing "b" from a, b, c
		// stores "a#c", and removing the last id stores an empty string, which load_fav_deals
		// treats as no favourites.
		String fav_ids = "";
		for(String id : fav_deals_str)
		{   
			if(fav_ids.equals(""))
				fav_ids= fav_ids+id;
			else
				fav_ids= fav_ids+"#"+id;		
		}
		
		editor.putString(Preference.Deals.FAV_DEALS,fav_ids).commit();
		
		for(Deals deal :  fav_deals)
			if(deal.getDeal_id().equals(deal_id))
			{
				fav_deals.remove(deal);
				// Leaving the loop right after the removal avoids a
				// ConcurrentModificationException from advancing the for-each iterator over a
				// changed list.
				break;
			}
		
		display_fav_deals();
			
	}
	
public void initialize_logout()
    {
    	
    	// The logout icon is shown only while a registration number is set.
    	if(BaseActivity.regNumber==null)
    		((ImageView)activity.findViewById(R.id.logout_fav)).setVisibility(View.GONE);
    	else
    		((ImageView)activity.findViewById(R.id.logout_fav)).setVisibility(View.VISIBLE);
 
    }
	
}
