/*
 * Stand-in for Google Maps' GoogleMap (a renderer, not rebuilt): it draws nothing and keeps the
 * markers, polylines, camera and map type it is given, so that a run can read them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate camera;

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	public int getMapType() {
		return mapType;
	}

	public CameraUpdate getCamera() {
		return camera;
	}
}
