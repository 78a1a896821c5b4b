/*
 * Shows one dealer on a Google Map together with the user's position, any nearby dealers passed in
 * by the caller, and a red driving route between the user and the dealer. onCreate reads the
 * dealer's coordinates, name, address, distance and the parallel nearby-dealer lists from the
 * launching Intent, fills the header views, then calls initilizeMap, which adds the markers once
 * and starts RouteTask to fetch the route in the background. onResume calls initilizeMap again, so
 * a map that could not be obtained on create is retried. A label under the map cycles the map type
 * on each tap, and leaving the screen works only through back_clicked or show_home.
 */
package com.lorrivex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lorrivex.utils.URL;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalsavex.home.MyWorldHome;
import com.jalsavex.home.R;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class DealMap extends Activity{
	
	/**
	 * Stays null until the MapFragment hands back a map; initilizeMap treats null as "not set up
	 * yet", so markers, camera and route are added only on the first call that gets a map.
	 */
	private GoogleMap googleMap;
	TextView text;
	/**
	 * The order here must match the labels in the click handler's switch, because count indexes
	 * both.
	 */
	int[] types = new int[]{ GoogleMap.MAP_TYPE_NORMAL , GoogleMap.MAP_TYPE_HYBRID , GoogleMap.MAP_TYPE_SATELLITE , GoogleMap.MAP_TYPE_TERRAIN };
	int count = 0;
	/**
	 * Set only by back_clicked; onBackPressed checks it to decide whether to leave.
	 */
	boolean back_pressed	= false;
	
	double latitude, longitude;
	double myLat, myLng;
	String dealer_name;
	AQuery aq;
	
	/**
	 * The three nearby lists are parallel: entry i of each describes the same dealer, and the
	 * marker loop runs over the length of nearby_dealer.
	 */
	ArrayList<String> nearby_lat;
	ArrayList<String> nearby_lng;
	ArrayList<String> nearby_dealer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_map);
		
		aq 	= new AQuery(this);
		
		((ImageView)findViewById(R.id.title_logo)).setVisibility(View.VISIBLE);
    	((ImageView)findViewById(R.id.title_logo)).setBackgroundResource(R.drawable.deals_header_logo);
		((ImageView)findViewById(R.id.deals_home)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.search_icon)).setVisibility(View.GONE);
		
		// LAT and LONG must be present as numeric strings, since parseDouble throws on a missing
		// or malformed extra and onCreate then fails; MY_LAT and MY_LNG fall back to 0 when
		// absent.
		latitude 		= Double.parseDouble(getIntent().getStringExtra("LAT"));
		longitude 		= Double.parseDouble(getIntent().getStringExtra("LONG"));
		myLat 			= getIntent().getDoubleExtra("MY_LAT", 0);
		myLng 			= getIntent().getDoubleExtra("MY_LNG", 0);
		dealer_name 	= getIntent().getStringExtra("DEALER_NAME");
		
		((TextView)findViewById(R.id.dealer0)).setText(getIntent().getStringExtra("DEALER_NAME"));
		((TextView)findViewById(R.id.address0)).setText(getIntent().getStringExtra("DEALER_ADD"));
		((TextView)findViewById(R.id.distance0)).setText(getIntent().getFloatExtra("DISTANCE", 0)+" KM.");
		
		String dealer_id = getIntent().getStringExtra("DEALER_ID");
		nearby_lat = getIntent().getStringArrayListExtra("NEARBY_LAT");
		nearby_lng = getIntent().getStringArrayListExtra("NEARBY_LNG");
		nearby_dealer = getIntent().getStringArrayListExtra("NEARBY_DEALER");
		
		ImageView image = ((ImageView)findViewById(R.id.image0));
		
		// The thumbnail URL is the service base string plus the dealer id; AQuery caches the image
		// in memory and on file, targets an 80 px width and keeps a 1.0 aspect ratio.
		aq.id( image ).image( URL.DealersService.getDealerThumbnail+dealer_id
				, true, true, 80, 0, null, -1, 1.0f );
		
		initilizeMap();
		
		try{
			text = (TextView)findViewById(R.id.text);
			text.setText("MAP NORMAL");
			text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The label shows the type being applied on this tap, then count advances: the
					// first tap applies NORMAL (count 0 to 1), the second HYBRID, the third
					// SATELLITE, the fourth TERRAIN, after which count returns to 0.
					switch (count) {
					case 0:
						text.setText("MAP NORMAL");
						text.setTextColor(Color.BLACK);
						break;
					case 1:
						text.setText("MAP HYBRID");
						text.setTextColor(Color.WHITE);
						break;
					case 2:
						text.setText("MAP SATELLITE");
						text.setTextColor(Color.WHITE);
						break;
					case 3:
						text.setText("MAP TERRAIN");
						text.setTextColor(Color.BLACK);
						break;
					default:
						break;
					}
					if (googleMap != null)
						googleMap.setMapType(types[count]);
					// increase the count to get the next type of google map. 
					count++;

					// Wrapping at 4 keeps count a valid index into types.
					if(count == 4){
						count = 0;
					}
				}
			});
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
    /**
     * function to load map if not already loaded
     * */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initilizeMap() {
		// Guard that makes this method safe to call from both onCreate and onResume without adding
		// duplicate markers.
		if (googleMap == null) {
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.map)).getMap();
			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Draw Direction 
			new RouteTask().execute("");
			
			runOnUiThread(new Runnable() {

	           @Override

	           public void run() {
	           }

	      });
	      
			// marker for Dealer's location
			googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
					.title(dealer_name).snippet(getIntent().getFloatExtra("DISTANCE", 0)+" KM."));
			
			// marker for users location
			googleMap.addMarker(new MarkerOptions().position(new LatLng(myLat, myLng))
					.title("My Location"));
			
			
			// All three lists must be present; nearby_lat and nearby_lng need at least as many
			// entries as nearby_dealer.
			if((nearby_dealer != null) && (nearby_lat != null) && (nearby_lng != null)){
				for(int i=0; i< nearby_dealer.size(); i++){
					double near_lat = Double.parseDouble(nearby_lat.get(i));
					double near_lng = Double.parseDouble(nearby_lng.get(i));
					// A nearby marker is added only when both its latitude and its longitude
					// differ from the shown dealer's, so the shown dealer's own entry gets no
					// second marker.
					if(near_lat != latitude && near_lng != longitude){
						googleMap.addMarker(new MarkerOptions().position(new LatLng(near_lat, near_lng))
							.title(nearby_dealer.get(i)));
					}
				}
			}
			
			// Centres on the dealer, not the user, at zoom level 12.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude)).zoom(12).build();

			googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			googleMap.setMyLocationEnabled(true);
			googleMap
					.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
						@Override
						public boolean onMyLocationButtonClick() {
							// Returning false lets the map run its default behaviour of moving the
							// camera to the user's location.
							return false;
						}
					});
		}
	}
	
	/**
	 * Sets the flag first so that onBackPressed then lets the activity close.
	 */
	public void back_clicked(View v){
		back_pressed	= true;
		onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initilizeMap();
	}
	
	@Override
	public void onBackPressed() {
		// The system back key does nothing unless back_clicked has set back_pressed.
		if(back_pressed){
			super.onBackPressed();
		}
	}

	public void show_home(View v){	
		Intent i = new Intent(DealMap.this, MyWorldHome.class);
		i.putExtra("finish", true);
		// CLEAR_TOP removes the activities above an existing MyWorldHome in the task, and finish
		// drops this one as well.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
    /**
     * Runs the route lookup from the user's point (myLat, myLng) to the dealer (latitude,
     * longitude) with mode "driving", then draws the returned points as a 3 px red line.
     */
    public  class RouteTask extends AsyncTask<String, Void, ArrayList<LatLng>> {
		
		@Override
		protected ArrayList<LatLng> doInBackground(String... params) {
			GMapV2Direction direction;
			ArrayList<LatLng> directionPoint = null ;
			try{			 
				 direction = new GMapV2Direction();
				 
				 LatLng from = new LatLng(myLat, myLng);
				 LatLng to = new LatLng(latitude,longitude);
				 
				 Document doc = direction.getDocument(from, to, "driving");
				 directionPoint = direction.getDirection(doc);
				
			}catch(Exception e){
				Log.e("ERR", e.toString());
			}
			// Null when the lookup threw, since the exception is only logged.
			return directionPoint;
		}
		 @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }

	        @Override
	        protected void onPostExecute(ArrayList<LatLng> directionPoint) {
	        	try{
	        		PolylineOptions rectLine = new PolylineOptions().width(3).color(Color.RED);
					// A null directionPoint makes size() throw here; the catch prints it and no
					// line is drawn.
					for(int i = 0 ; i < directionPoint.size() ; i++) {          
	        			 rectLine.add(directionPoint.get(i));
	        		}
	        		googleMap.addPolyline(rectLine);
					
	        	}catch(Exception e){
	        		e.printStackTrace();	
	        		}
	        	}
	    }
}
