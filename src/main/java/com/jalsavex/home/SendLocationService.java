/*
 * Started service that keeps posting the user's last known location to the server while the
 * "send_location" setting in "SettingPref" is "checked". onStartCommand asks the GPS provider, or
 * the network provider if GPS is off, for updates, then starts DoBackgroundTask on the thread
 * pool. Each pass of the task calls getCurrentLocation to fill lat and lng, posts them with
 * BaseActivity.name and regNumber, and sleeps five minutes. lat and lng are fields shared between
 * getCurrentLocation and the task, both on the background thread. The loop ends only when the
 * setting changes, and onDestroy removes the location updates.
 */
package com.jalsavex.home;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.lorrivex.utils.URL;
import com.jalsavex.web.WebServicesCall;

import java.util.Date;

import org.json.JSONObject;

/*
 * Sends the current location to the server.
 */
public class SendLocationService extends Service {
	/**
	 * Keep their previous values (0.0 at first) when no last known location is found, so a post
	 * can repeat old coordinates.
	 */
	private double lat, lng;
	private LocationManager lm = null;
	private String PROVIDER;

	boolean gps_enabled = false;
	boolean network_enabled = false;
	
	
	private String fullAddress = null;

	private final IBinder binder = new MyBinder();

	public class MyBinder extends Binder {
		SendLocationService getService() {
			return SendLocationService.this;
		}
	}

	/**
	 * Updates are requested with this listener, but readings are taken from getLastKnownLocation
	 * rather than from these callbacks.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Toast.makeText(this, "location service started", 1500).show();
		lm = (LocationManager) getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);

		System.out.println("inside onStartCommand");
		// GPS wins when it is on. The 1 ms and 0.1 m limits ask for updates as often as the
		// provider will give them.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0.1f,
					locationListener);
		}

		else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			PROVIDER = LocationManager.NETWORK_PROVIDER;
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1,
					0.1f, locationListener);
		} else {
			Toast.makeText(
					this,
					"Location services (neither Network nor GPS) are enabled on your device.\nApp can not show deals.",
					2000).show();
		}
		// The thread pool executor keeps this endless loop from blocking the serial default
		// executor that other AsyncTasks share.
		DoBackgroundTask task = new DoBackgroundTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Toast.makeText(this, "location service stopped", 1500).show();
		lm.removeUpdates(locationListener);
	}

	/**
	 * Blocks the calling thread for 300000 ms, which is five minutes; an interrupt is only printed
	 * and ends the wait early.
	 */
	public void waitThread() {
		try {
			Thread.sleep(300000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * GPS on: use GPS's last fix, or the network's if GPS has none. GPS off: use the network's
	 * last fix. If no fix is found, lat and lng stay as they were, for example (0.0, 0.0) on the
	 * first pass.
	 */
	public void getCurrentLocation(Context context) {

		System.out.println("getCurrentLocation 1");

		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = lm
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		System.out.println("getCurrentLocation 2");
		// Only logs; control still falls into the network branch below.
		if (!gps_enabled && !network_enabled) {
			System.out.println("getCurrentLocation 3");
			System.out.println("neither gps(" + gps_enabled + ") "
					+ "nor network(" + network_enabled + ") "
					+ "provider is enabled");

		}

		if (gps_enabled) {
			System.out.println("getCurrentLocation 4");
			Location myLocation = lm
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (myLocation != null) {
				System.out.println("getCurrentLocation 5");
				lat = myLocation.getLatitude();
				lng = myLocation.getLongitude();
				System.out.println("lat lng gps_enabled-- " + lat + " ," + lng);
			} else {
				System.out.println("getCurrentLocation 6");
				Location networkLocation = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (networkLocation != null) {
					System.out.println("getCurrentLocation 7");
					lat = networkLocation.getLatitude();
					lng = networkLocation.getLongitude();
					System.out.println("lat lng network_enabled-- " + lat
							+ " ," + lng);
				
				}
			}
		} else {
			System.out.println("getCurrentLocation 8");
			Location networkLocation = lm
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			System.out.println("getCurrentLocation 9");
			System.out.println("getCurrentLocation 10");
			if (networkLocation != null) {
				System.out.println("getCurrentLocation 11");
				lat = networkLocation.getLatitude();
				lng = networkLocation.getLongitude();
				System.out.println("lat lng network_enabled-- " + lat + " ,"
						+ lng);
			}
		}
	}

	private class DoBackgroundTask extends
			AsyncTask<Void, Integer, Integer> {
		/**
		 * Read again on each pass of the loop, so unchecking "send_location" stops the loop after
		 * the current sleep, up to five minutes later.
		 */
		private SharedPreferences sharedPreferencesSetting = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			sharedPreferencesSetting = getApplicationContext()
					.getSharedPreferences("SettingPref",
							Context.MODE_PRIVATE);
		}

		@Override
		protected Integer doInBackground(Void... urls) {

			// send the location every five minutes while sharing is enabled
			while (sharedPreferencesSetting.getString("send_location", "--")
					.equals("checked")) {
				try {
					System.out.println("before getCurrentLocation ");
					try {
						getCurrentLocation(SendLocationService.this);
						System.out.println("after getCurrentLocation ");
					} catch (Exception e) {
						Log.e("SOS getCurrentLocation Exception", e.toString());
						// no location to send this time: wait for the next one
						waitThread();
						continue;
					}
					Date date = new Date();
					System.out.println("in doInBackground date " + date.toString());
					JSONObject object = new JSONObject();
					// Coordinates go as strings, and the date uses Date.toString's default format.
					object.put("NAME", BaseActivity.name);
					object.put("CONTACT_NUMBER", BaseActivity.regNumber);
					object.put("LAT", String.valueOf(lat));
					object.put("LNG", String.valueOf(lng));
					object.put("DATE_TIME", date.toString());
					String response = WebServicesCall.executeHttpPost(
							URL.serviceDomen + URL.serviceName
									+ "/sosLocations/addNewLocation",
							object.toString());
					System.out.println("response--" + response.toString());
					// Any JSON or network failure above skips this sleep, but the catch waits the
					// same five minutes through waitThread before the setting is checked again.
					Thread.sleep(300000);
				} catch (Exception e) {
					Log.e("SOS Exception", e.toString());
					waitThread();
				}
			}
			return 1;
		}

		protected void onPostExecute(final Long result) {
		}
	}
}
