/*
 * Constants only. The nested Deals and Card hold keys and must be written Preference.Deals and
 * Preference.Card wherever the package's own Deals and Card classes are in scope.
 */
package com.lorrivex.utils;

/**
 * Names of the deals' shared preference files and their keys.
 */
public class Preference {

	public static final String DEALS_PREF = "DealsPref";
	public static final String CARDS_PREF = "CardsPref";
	public static final String NO_OF_CARDS = "no_of_cards";

	public static class Deals {
		public static final String RANGE = "range";
		public static final String FAV_DEALS = "fav_deals";
	}

	public static class Card {
		public static final String CARD_TYPE = "card_type";
		public static final String CARD_NO = "card_no";
		public static final String CARD_EXPIRY = "card_expiry";
	}
}
