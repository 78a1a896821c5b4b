/*
 * Reads the server's base once, when the class loads, and builds every address from it; later
 * changes to the property have no effect.
 */
package com.lorrivex.utils;

/**
 * Addresses of the My World server. The server's address is the setting "myworld.server" (a system
 * property), e.g. http://localhost:8080.
 */
public class URL {

	/**
	 * GMapV2Direction uses this base alone, without serviceName.
	 */
	public static final String serviceDomen = System.getProperty("myworld.server", "http://localhost:8080");
	public static final String serviceName = "/MyWorldService";

	public static final String login = serviceDomen + serviceName + "/user/login";
	public static final String logout = serviceDomen + serviceName + "/user/logout";
	public static final String register = serviceDomen + serviceName + "/user/register";
	public static final String changePassword = serviceDomen + serviceName + "/user/changePassword";
	public static final String forgotPassword = serviceDomen + serviceName + "/user/forgotPassword";

	public static class DealersService {
		/**
		 * Private: only the addresses built from it are visible outside.
		 */
		private static final String dealers = serviceDomen + serviceName + "/dealers";
		/** Callers append "?cat=". */
		public static final String getCategoryDeals = dealers + "/getCategoryDeals";
		/** Callers append "?cat=" and "&sub_cat="; no category gives all deals. */
		public static final String getFilteredDeals = dealers + "/getFilteredDeals";
		/** Callers append "dealer_id=" and "&deal_id=" directly. */
		public static final String getOtherDealsByDealer = dealers + "/getOtherDealsByDealer?";
		/** Callers append the dealer id. */
		public static final String getDealerThumbnail = dealers + "/getDealerThumbnail?id=";
	}
}
