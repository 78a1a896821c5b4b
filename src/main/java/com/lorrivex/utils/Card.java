/*
 * A simple holder whose expiry stays null until setExpiry is called.
 */
package com.lorrivex.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A saved payment card: its type, number and expiry month.
 */
public class Card {

	/**
	 * Plain text values for cardType; setCardType accepts any string.
	 */
	public static class CardType {
		public static final String VISA_CARD = "visa";
		public static final String MASTER_CARD = "master";
		public static final String AMERICAN_EXPRESS = "american";
	}

	private String cardType;
	private String cardNo;
	private Calendar expiry;

	public Card(String type, String no) {
		cardType = type;
		cardNo = no;
	}

	/** month is 0-based, as Calendar.MONTH. */
	public void setExpiry(int month, int year) {
		// The day is always 1. Month 11 is December, and the lenient calendar turns month 12 into
		// January of the next year.
		expiry = new GregorianCalendar(year, month, 1);
	}

	public Calendar getExpiry() { return expiry; }
	public String getCardType() { return cardType; }
	public void setCardType(String cardType) { this.cardType = cardType; }
	public String getCardNo() { return cardNo; }
	public void setCardNo(String cardNo) { this.cardNo = cardNo; }
}
