/*
 * Started service that listens for network-provider location updates and keeps the latest fix in
 * static fields, so that static helpers can work out distances from the user to deals without a
 * service instance. onStartCommand registers the listener, onLocationChanged refreshes the stored
 * fix, and onDestroy unregisters it. getNearbyDeals and setLocationOnDeals write each deal's
 * distance in metres, and getMyLatLng returns the user's position; when no update has arrived yet,
 * all three fall back to the last known network location. Bound clients can reach the instance
 * through MyBinder.
 */
package com.lorrivex;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.lorrivex.utils.Deals;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DealsService extends Service implements LocationListener {
	
	    private final IBinder binder = new MyBinder();
	    
	    protected LocationListener locationListener;
	    /**
	     * Static, so it is null until onStartCommand has run; before then the helpers' fallback
	     * lookup throws, and the exception is caught and logged.
	     */
	    protected static LocationManager locationManager;
	    protected boolean gps_enabled,network_enabled;
	    /**
	     * Latest fix from onLocationChanged; null until the first update arrives.
	     */
	    static Location my_location;
	    static double my_latitude, my_longitude;
	    static String PROVIDER;
	    
	    String my_address="0";
	    
	    ArrayList<Deals> deals = new ArrayList<Deals>();
	    
	    @Override
	    public void onLocationChanged(Location location) {
	    	// Every update replaces the shared fix that the static helpers read.
	    	my_location = location;
	    	my_latitude = location.getLatitude(); 
	    	my_longitude = location.getLongitude();
	    }

	    @Override
	    public void onProviderDisabled(String provider) {
	    	Log.e("DEAL Latitude", "disable");
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
	    	Log.e("DEAL Latitude", "enable");
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	Log.e("DEAL Latitude", "status");
	    }
	    
	    @Override
	    public IBinder onBind(Intent intent) {
	        return binder;
	    }
	 
	    /**
	     * getService hands the running service to a client bound through onBind.
	     */
	    public class MyBinder extends Binder {
	    	DealsService getService() {
	            return DealsService.this;
	        }
	    }
	    
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	    	getApplicationContext();
	    	locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
	    	
	    	if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	    		PROVIDER = LocationManager.NETWORK_PROVIDER;
	    		// Minimum time 0 ms and minimum distance 0.1 m, so updates arrive as often as the
	    		// provider produces them.
	    		locationManager.requestLocationUpdates(
	    				LocationManager.NETWORK_PROVIDER, 
	    				0L, 
	    				0.1f, 
	    				this);
	    		locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    	}else{
	    		Toast.makeText(this, "Location services (neither Network nor GPS) are enabled on your device.\nApp can not show deals.", 2000).show();
	    	}
	         // return START_STICKY   to run always in background service.
	         return START_STICKY;
	         }  
	    
	    
	    /**
	     * Returns the deals within m kilometres of the user, each with its distance in metres set
	     * on the same Deals object passed in. For example, with m = 5 the limit is 5000 m, so a
	     * deal 3200 m away is kept with distance 3200 and one 6100 m away is dropped.
	     */
	    public static ArrayList<Deals> getNearbyDeals(ArrayList<Deals> deals, int m){
	    	ArrayList<Deals> nearby_deals = new ArrayList<Deals>();
	    	double loc_latitude, loc_longitude;
	    	
	    	for(int i=0 ; i< deals.size(); i++){
	    		// Coordinates are parsed outside the try, so a malformed coordinate string throws
	    		// out of the whole method.
	    		loc_latitude 	= Double.parseDouble(deals.get(i).getLoc_latitude());
	    		loc_longitude 	= Double.parseDouble(deals.get(i).getLoc_longitude());
	    		
	    		Location loc1 = null;
	    		try{
		    		 loc1 		= new Location(PROVIDER);
		    		 loc1.setLatitude(loc_latitude);
		    		 loc1.setLongitude(loc_longitude);
	
		    		 if(my_location != null ){
		    			 float dist = my_location.distanceTo(loc1);
		    			 // distanceTo gives metres, while m is in kilometres, hence the factor of
		    			 // 1000.
		    			 if(dist < (m * 1000.0f)){
		    				 try
		    				 {
		    					 Deals deal = deals.get(i);
		    					 deal.setDistance(dist);
		        				 nearby_deals.add(deal);
		    				 }catch(Exception c){Log.e("DEAL excep c", c.toString());}
		    			 }
		    		 }else{
		    			 // Without a live fix, the last known network location is used, and it
		    			 // also updates the static latitude and longitude; when that is null too,
		    			 // the deal is skipped.
		    			 Location my_loc = null;
		    			 try{
		    				 my_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    			 } catch(Exception e){Log.e("DEAL NW", "Exception again : "+e);}
		    			 if(my_loc == null){
		    				 Log.e("DEAL loc still", "null");
		    			 }
		    			 if(my_loc !=null){
		    				 my_latitude = my_loc.getLatitude(); 
		    				 my_longitude = my_loc.getLongitude();
		    				 
		    				 float dist = my_loc.distanceTo(loc1);
			    			 if(dist < (m * 1000.0f)){
			    				 Deals deal = deals.get(i);
		    					 deal.setDistance(dist);
		        				 nearby_deals.add(deal);
			    			 }
		    			 }
		    		 }
	    		}catch(Exception e){
	    			Log.e("DEAL Exception", e.toString());
	    		}
	    	 }
	    	return nearby_deals;
	    }
	    
	    /**
	     * Same distance rule as getNearbyDeals but with no filtering: every deal gets its distance
	     * when a location is available, and nothing is returned.
	     */
	    public static void setLocationOnDeals(ArrayList<Deals> deals){
	    	double loc_latitude, loc_longitude;
	    	
	    	for(int i=0 ; i< deals.size(); i++){
	    		loc_latitude 	= Double.parseDouble(deals.get(i).getLoc_latitude());
	    		loc_longitude 	= Double.parseDouble(deals.get(i).getLoc_longitude());
	    		
	    		Location loc1 = null;
	    		try{
		    		loc1 		= new Location(PROVIDER);
		    		loc1.setLatitude(loc_latitude);
		    		loc1.setLongitude(loc_longitude);
	
		    		 if(my_location != null ){
		    			 float dist = my_location.distanceTo(loc1);
		    			 try
		    			 {
		    				 Deals deal = deals.get(i);
		    				 deal.setDistance(dist);
		    			 }catch(Exception c){Log.e("DEAL excep c", c.toString());}
		    		 }else{
		    			 Location my_loc = null;
		    			 try{
		    				 my_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    			 } catch(Exception e){Log.e("DEAL NW", "Exception again : "+e);}
		    			 if(my_loc == null){
		    				 Log.e("DEAL loc still", "null");
		    			 }
		    			 if(my_loc !=null){
		    				 my_latitude = my_loc.getLatitude(); 
		    				 my_longitude = my_loc.getLongitude();
		    				 
		    				 float dist = my_loc.distanceTo(loc1);
		    				 Deals deal = deals.get(i);
		    				 
		    				 deal.setDistance(dist);
		    			 }
		    		 }
	    		}catch(Exception e){
	    			Log.e("DEAL Exception", e.toString());
	    		}
	    	 }
	    }

	    /**
	     * Blocks the calling thread for 60 seconds.
	     */
	    public void waitThread(){
	    	try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	    
	    /**
	     * Uses the live fix, otherwise the last known network location, and returns null when
	     * neither is available.
	     */
	    public static LatLng getMyLatLng(){
	    	LatLng latlng = null;
	    	try{
	    		if(my_location != null){
		    		 latlng = new LatLng(my_location.getLatitude(), my_location.getLongitude());
		    	}else{
		    		 Location my_loc = null;
	    			 try{
	    				 my_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    			 } catch(Exception e){Log.e("DEAL NW", "Exception again : "+e);}
	    			 if(my_loc == null){
	    				 Log.e("DEAL loc still", "null");
	    			 }
	    			 if(my_loc !=null){
	    				 latlng = new LatLng(my_loc.getLatitude(), my_loc.getLongitude());
	    			 }
		    	}
	    	}catch(Exception e){
    			Log.e("DEAL Exception", e.toString());
    		}
	    	return latlng;
	    }

	    
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregisters this listener so updates stop when the service is destroyed.
			locationManager.removeUpdates(this);
	    }
}
