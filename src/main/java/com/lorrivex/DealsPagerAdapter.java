/*
 * Pager adapter with two pages, a "Category" side panel and a "Deals" page, each a MyFragment told
 * its 1-based page number. The owning DealsHome is reached through the context, and after the
 * first pager update its home_manager is initialised once.
 */
package com.lorrivex;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class DealsPagerAdapter extends FragmentPagerAdapter{
	final int PAGE_COUNT = 2; 
	Context context;
	DealsHome deals_home;
	
	public DealsPagerAdapter(FragmentManager fm, Context c) {
		super(fm);
		context = c;
		// The context must be a DealsHome, otherwise this cast throws.
		deals_home = (DealsHome)context;
	}
	 
	@Override
	public Fragment getItem(int position) {
		// Create a new fragment for the page at this position
        Fragment fragment = new MyFragment();
        
        Bundle data = new Bundle();
        // Pages are numbered from 1, so position 0 becomes current_page 1.
        data.putInt("current_page", position+1);
        fragment.setArguments(data);
        
        return fragment;
	}
	
    @Override
    public void finishUpdate(ViewGroup container) {
      super.finishUpdate(container);
      // The home_data_set flag on DealsHome makes initialize run only on the first update.
      if(!deals_home.home_data_set){
    	  deals_home.home_manager.initialize();
    	  deals_home.home_data_set=true;
      }
    }

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
	 // Generate title based on item position
	 return position == 0 ? "Category" : "Deals";
	}
	
	@Override
	public float getPageWidth(int position) {
		float width;
	    // The category page takes 0.5 of the pager width in landscape and 0.7 in portrait, and 0
	    // for any other orientation value; the deals page takes the full width.
	    if (position==0){
			width = 0.0f;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				width = 0.5f;
			} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = 0.7f;
			}
		}
		else
		{
			width = 1f;
		}
	    return width;
	}
	 
}
