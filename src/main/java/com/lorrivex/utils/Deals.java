/*
 * A holder for one deal as the server lists it: eight texts fixed at construction, with position
 * and distance set later. toString flattens it into one '#'-separated line for storage.
 */
package com.lorrivex.utils;

/**
 * One deal of one dealer, with the dealer's position and its distance from the user in metres.
 */
public class Deals {

	private String dealer_id, deal_id, dealer_name, dealer_address, deal_cat, deal_sub_cat, deal_desc, deal_closed;
	/**
	 * Null until set, which toString writes as the text "null".
	 */
	private String loc_latitude, loc_longitude;
	/**
	 * 0 until setDistance is called; it is not part of toString, so it is lost in the stored form.
	 */
	private float distance;

	public Deals(String dealer_id, String deal_id, String dealer_name, String dealer_address, String deal_cat,
			String deal_sub_cat, String deal_desc, String deal_closed) {
		this.dealer_id = dealer_id;
		this.deal_id = deal_id;
		this.dealer_name = dealer_name;
		this.dealer_address = dealer_address;
		this.deal_cat = deal_cat;
		this.deal_sub_cat = deal_sub_cat;
		this.deal_desc = deal_desc;
		this.deal_closed = deal_closed;
	}

	public String getDealer_id() { return dealer_id; }
	public String getDeal_id() { return deal_id; }
	public String getDealer_name() { return dealer_name; }
	public String getDealer_address() { return dealer_address; }
	public String getDeal_cat() { return deal_cat; }
	public String getDeal_sub_cat() { return deal_sub_cat; }
	public String getDeal_desc() { return deal_desc; }
	public String getDeal_closed() { return deal_closed; }

	public String getLoc_latitude() { return loc_latitude; }
	public void setLoc_latitude(String loc_latitude) { this.loc_latitude = loc_latitude; }
	public String getLoc_longitude() { return loc_longitude; }
	public void setLoc_longitude(String loc_longitude) { this.loc_longitude = loc_longitude; }

	public float getDistance() { return distance; }
	public void setDistance(float distance) { this.distance = distance; }

	/**
	 * The fields joined by '#', in the order FavouriteManager reads them back: the seven
	 * constructor texts, latitude, longitude, then deal_closed.
	 */
	@Override
	public String toString() {
		// Dealer "d1", deal "5", name "Shop", address "Main St", category "food", sub-category
		// "pizza", description "Half off", position 12.9 and 77.5 and closed "no" give
		// "d1#5#Shop#Main St#food#pizza#Half off#12.9#77.5#no". A '#' inside any field would shift
		// every later field when the line is split.
		return dealer_id + "#" + deal_id + "#" + dealer_name + "#" + dealer_address + "#" + deal_cat + "#" + deal_sub_cat
				+ "#" + deal_desc + "#" + loc_latitude + "#" + loc_longitude + "#" + deal_closed;
	}
}
