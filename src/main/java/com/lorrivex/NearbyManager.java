/*
 * Sets the nearby screen's logout icon, shown only when BaseActivity.regNumber is non-null; the
 * context must be an Activity, and the check runs once, at construction.
 */
package com.lorrivex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;

public class NearbyManager {

	Context context; Activity activity;
	
	public NearbyManager(Context context)
	{
		this.context = context;
		activity = ((Activity)context);
		initialize();
	}
	
	
	 
	public void initialize()
	{
		initialize_logout();
	}
	

public void initialize_logout()
    {
    	
    	if(BaseActivity.regNumber==null)
    		((ImageView)activity.findViewById(R.id.logout)).setVisibility(View.GONE);
    	else
    		((ImageView)activity.findViewById(R.id.logout)).setVisibility(View.VISIBLE);
    
    }
	
}
