/*
 * Runs the saved-card screen: it loads cards from SharedPreferences into cards_array, shows them
 * in a Gallery through CardAdapter, and wires the form that adds, edits and deletes cards.
 * cards_array is the only in-memory list, and every change rewrites the preferences by calling
 * clearCards and then saveCards. The form state is card_type, editCardIndex and the activity's
 * card_month and card_yr; submit, clear and delete always reset these together. load must run once
 * the activity's layout is in place, because it looks up views and caches the three card-type
 * images that card_clicked and the handlers later use.
 */
package com.lorrivex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrivex.utils.Card;
import com.lorrivex.utils.Preference;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds the screen's state between the activity's click callbacks; the activity calls move_card
 * and card_clicked, and load installs every other listener.
 */
public class CardManager {

	Context context;
	/**
	 * Same object as context; the cast makes the constructor throw ClassCastException for any
	 * context that is not a DealsHome.
	 */
	DealsHome activity;
	

	/**
	 * Also the list behind every CardAdapter made here; getView reads it directly, and a card's
	 * index in it plus one is the number shown and stored.
	 */
	ArrayList<Card> cards_array = new ArrayList<Card>();
	
	/**
	 * -1 means submit appends a new card; any other value is the index in cards_array of the card
	 * whose fields submit overwrites.
	 */
	int editCardIndex = -1;
	
	ImageView back;
	
	/**
	 * Id passed to the activity's showDialog and dismissDialog for the expiry picker.
	 */
	public static final int CARD_DIALOG_ID = 1;
	
	ImageView card_american_image;
	ImageView card_master_image;
	ImageView card_visa_image;
	
	
	/**
	 * Null while no type is selected; otherwise one of the Card.CardType values, set by
	 * card_clicked or by a card's edit button.
	 */
	String card_type;
	
	boolean card_selected = false; 
	
	boolean back_pressed = false;
	
	public CardManager(Context context)
	{
		this.context = context;
		activity = (DealsHome)this.context;
	}
	
/**
 * Builds the screen: title and logout icon, stored cards, the gallery adapter, and the listeners
 * for the expiry field, submit, clear, proceed and gallery selection.
 */
public void load()
{
		
	((TextView)activity.findViewById(R.id.title)).setVisibility(View.VISIBLE);
	((TextView)activity.findViewById(R.id.title)).setText("Add Card");
	
	initialize_logout();
	
	// Must run before the adapter is made, so that the gallery starts with the stored cards.
	loadCards();
	
	Gallery cards_linear = (Gallery) activity.findViewById(R.id.cards);
	
	cards_linear.setAdapter(new CardAdapter(activity, cards_array));
	
	// Cached here because card_clicked and every reset swap these backgrounds without looking the
	// views up again.
	card_american_image = (ImageView)activity.findViewById(R.id.card_american);
	card_master_image = (ImageView)activity.findViewById(R.id.card_master);
	card_visa_image = (ImageView)activity.findViewById(R.id.card_visa);

	((ImageView)activity.findViewById(R.id.title_logo)).setVisibility(View.VISIBLE);
	
	
	((EditText)activity.findViewById(R.id.expiry_edit)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus opens the expiry dialog, and losing focus closes it; the click
			// listener below reopens it when the field already has focus.
			if(hasFocus == true)
			{
				activity.showDialog(CARD_DIALOG_ID);
			}
			else
			{
				activity.dismissDialog(CARD_DIALOG_ID);
			}
			
		}
	});
	
	((EditText)activity.findViewById(R.id.expiry_edit)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			activity.showDialog(CARD_DIALOG_ID);
			
		}
	});
	
	((ImageView)activity.findViewById(R.id.submit_image)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Validates the form, then either appends a new card or overwrites the one being
			// edited, persists the list and resets the form.
			String card_no =  ((EditText)activity.findViewById(R.id.card_no_edit)).getText().toString();
			
			boolean valid = false;
			
			// Calendar.MONTH is 0-based, and it is compared with activity.card_month, which takes
			// its values from Calendar.MONTH elsewhere in this class.
			Calendar cal = Calendar.getInstance();
			int curr_month = cal.get(Calendar.MONTH);
			int curr_year = cal.get(Calendar.YEAR);
			
			// The first expiry check only sets the message; the same test is repeated further down
			// to decide validity. An expiry is accepted when its year is later than the current
			// one, or when it is the same year and its month is not earlier. For example, with the
			// current month at 4, a card month of 4 passes and 3 fails.
			if(curr_year > activity.card_yr)
			{
				((TextView)activity.findViewById(R.id.expiry_message)).setText("Invalid expiry date");
				((TextView)activity.findViewById(R.id.expiry_message)).setVisibility(View.VISIBLE);
			}
			else if(curr_year == activity.card_yr)
			{
				if(curr_month > activity.card_month)
				{
					((TextView)activity.findViewById(R.id.expiry_message)).setText("Invalid expiry date");
					((TextView)activity.findViewById(R.id.expiry_message)).setVisibility(View.VISIBLE);
				}
				else
				{
					((TextView)activity.findViewById(R.id.expiry_message)).setText("");
					((TextView)activity.findViewById(R.id.expiry_message)).setVisibility(View.GONE);
				}
				
			}
			else
			{
				((TextView)activity.findViewById(R.id.expiry_message)).setText("");
				((TextView)activity.findViewById(R.id.expiry_message)).setVisibility(View.GONE);
			}
			
			if(card_type == null)
			{
				((TextView)activity.findViewById(R.id.card_message)).setText("Select a card.");
				((TextView)activity.findViewById(R.id.card_message)).setVisibility(View.VISIBLE);
				
			}
			else
			{
				((TextView)activity.findViewById(R.id.card_message)).setText("");
				((TextView)activity.findViewById(R.id.card_message)).setVisibility(View.GONE);
			}
			
			// Only the length is checked: 16 or more characters of any kind pass.
			if(card_no != null && card_no.length() >= 16)
			{
				
				((TextView)activity.findViewById(R.id.card_no_message)).setText("");
				((TextView)activity.findViewById(R.id.card_no_message)).setVisibility(View.GONE);
			}
			else
			{
				((TextView)activity.findViewById(R.id.card_no_message)).setText("Invalid card");
				((TextView)activity.findViewById(R.id.card_no_message)).setVisibility(View.VISIBLE);
			}
			
			// A card counts as valid only when a type is chosen, the number is long enough and the
			// expiry passes; the three messages above are set on their own so that all failures
			// show at once.
			if(card_type != null && card_no != null && card_no.length() >= 16)
			{
				if(curr_year > activity.card_yr)
				{
					((TextView)activity.findViewById(R.id.expiry_message)).setText("Invalid expiry date");
					((TextView)activity.findViewById(R.id.expiry_message)).setVisibility(View.VISIBLE);
				}
				else if(curr_year == activity.card_yr)
				{
					if(curr_month > activity.card_month)
					{
						((TextView)activity.findViewById(R.id.expiry_message)).setText("Invalid expiry date");
						((TextView)activity.findViewById(R.id.expiry_message)).setVisibility(View.VISIBLE);
					}
					else
					{
						valid = true;
					}
					
				}
				else
				{
					valid = true;
				}
			}
			
			if(valid)
			{
				
				// Add mode: the new card goes at the end, so it gets the next serial number.
				if(editCardIndex == -1)
				{
					Card card = new Card(card_type, card_no);
					card.setExpiry(activity.card_month, activity.card_yr);
				
					cards_array.add(card);
					
					// Clearing first drops every old key before the full list is written again.
					clearCards();
					
					saveCards();
					
					logCards();
					
					Gallery cards_linear = (Gallery) activity.findViewById(R.id.cards);
				
					// A fresh adapter makes the gallery rebuild every item, including the new one.
					cards_linear.setAdapter(new CardAdapter(activity, cards_array));
					
					((EditText)activity.findViewById(R.id.card_no_edit)).setText("");
					((TextView)activity.findViewById(R.id.expiry_edit)).setText("");
					
					
					card_american_image.setBackgroundResource(R.drawable.american);
					card_master_image.setBackgroundResource(R.drawable.master_card);
					card_visa_image.setBackgroundResource(R.drawable.visa);
					// Reset the type and the expiry so that the next entry starts empty and, with
					// a year of 0, fails the expiry check until the dialog sets a date.
					card_type = null;
					
					activity.card_month=0;
					activity.card_yr = 0;
				}
				else
				{
					
					// Edit mode changes the Card object in place, so cards_array keeps its order
					// and size.
					Card card  = cards_array.get(editCardIndex);
					card.setCardType(card_type);
					card.setCardNo(card_no);
					card.setExpiry(activity.card_month, activity.card_yr);
					
					Gallery cards_linear = (Gallery) activity.findViewById(R.id.cards);
					
					// children are counted from the first one laid out; a card not laid out now is
					// made from cards_array when it is shown again
					View vv = cards_linear.getChildAt(editCardIndex - cards_linear.getFirstVisiblePosition());
					
					// getView never refills a reused view, so the shown card is redrawn here with
					// the new type, number and expiry.
					if(vv != null)
					{
						if(card.getCardType().equals(Card.CardType.VISA_CARD))
						{
							((ImageView) vv.findViewById(R.id.card_image)).setBackgroundResource(R.drawable.visa_simple);
						}
						else if(card.getCardType().equals(Card.CardType.MASTER_CARD))
						{
							((ImageView) vv.findViewById(R.id.card_image)).setBackgroundResource(R.drawable.master_card_simple);
						}
						else if(card.getCardType().equals(Card.CardType.AMERICAN_EXPRESS))
						{
							((ImageView) vv.findViewById(R.id.card_image)).setBackgroundResource(R.drawable.american_simple);
						}
					
						((TextView) vv.findViewById(R.id.card_number)).setText("Card No:\n"+card.getCardNo());
						((TextView) vv.findViewById(R.id.card_expiry)).setText("Expiry: "+getFormatedExpiry(activity.card_month, activity.card_yr));
					}
					
					// Back to add mode, so that the next submit appends a card.
					editCardIndex = -1;
					
					card_american_image.setBackgroundResource(R.drawable.american);
					card_master_image.setBackgroundResource(R.drawable.master_card);
					card_visa_image.setBackgroundResource(R.drawable.visa);
					card_type = null;
					
					((EditText)activity.findViewById(R.id.card_no_edit)).setText("");
					((TextView)activity.findViewById(R.id.expiry_edit)).setText("");
					
					activity.card_month=0;
					activity.card_yr = 0;
					
					((TextView)activity.findViewById(R.id.title)).setText("Add Card");
					
					clearCards();
					
					saveCards();
					
					logCards();
					
				}
				
			}
		}
	});
	
	((ImageView)activity.findViewById(R.id.clear_image)).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Discards the form and leaves edit mode without touching the stored cards.
			card_american_image.setBackgroundResource(R.drawable.american);
			card_master_image.setBackgroundResource(R.drawable.master_card);
			card_visa_image.setBackgroundResource(R.drawable.visa);
			((EditText)activity.findViewById(R.id.card_no_edit)).setText("");
			((TextView)activity.findViewById(R.id.expiry_edit)).setText("");
			
			card_type = null;
			activity.card_month = 0;
			activity.card_yr = 0;
			editCardIndex = -1;
			
			((TextView)activity.findViewById(R.id.title)).setText("Add Card");
			
		}
	});
	
	((Button)activity.findViewById(R.id.proceed)).setOnClickListener(new View.OnClickListener() {
		
		// Delegates to whatever the activity's deals_home view does when it is clicked.
		@Override
		public void onClick(View v) {
			((ImageView)activity.findViewById(R.id.deals_home)).performClick();
			
		}
	});
	
	((Gallery)activity.findViewById(R.id.cards)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Shows each arrow only when there is a card on that side. With three cards, position
			// 0 hides left and shows right, 1 shows both, and 2 shows left and hides right. A
			// single card hides both.
			if(position == 0)
			{
				((ImageView)activity.findViewById(R.id.left)).setVisibility(View.GONE);
				if(cards_array.size() > 1)
				{
					((ImageView)activity.findViewById(R.id.right)).setVisibility(View.VISIBLE);
				}
				else
				{
					((ImageView)activity.findViewById(R.id.right)).setVisibility(View.GONE);
				}
			}
			else if(position == cards_array.size()-1)
			{
				((ImageView)activity.findViewById(R.id.left)).setVisibility(View.VISIBLE);
				((ImageView)activity.findViewById(R.id.right)).setVisibility(View.GONE);
			}
			
			if(position > 0 && position < cards_array.size()-1)
			{
				((ImageView)activity.findViewById(R.id.left)).setVisibility(View.VISIBLE);
				((ImageView)activity.findViewById(R.id.right)).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});

}

	/**
	 * Steps the gallery one card left or right for the arrow view that was clicked, and stops at
	 * the first and last card.
	 */
	public void move_card(View v)
	{
		Gallery cards = (Gallery) activity.findViewById(R.id.cards);
		switch (v.getId()) {
		
		
		case R.id.left:
				if(cards.getSelectedItemPosition() != 0)
				{
					cards.setSelection(cards.getSelectedItemPosition()-1, true);
				}
			break;
			
			case R.id.right:
				if(cards.getSelectedItemPosition() != cards_array.size()-1)
				{
					cards.setSelection(cards.getSelectedItemPosition()+1,true);
				}
			break;

		default:
			break;
		}
	}
	/**
	 * Makes the three type images act like radio buttons. Picking a type marks it and unmarks the
	 * others, and clicking the type already chosen changes nothing. When nothing was chosen
	 * before, only the picked image changes, since the others are already unmarked.
	 */
	public void card_clicked(View v)
	{
		switch (v.getId()) {
		case R.id.card_american:
			if(card_type == null)
			{
				card_type = Card.CardType.AMERICAN_EXPRESS;
				card_american_image.setBackgroundResource(R.drawable.american_checked);
			}
			else if(!card_type.equals(Card.CardType.AMERICAN_EXPRESS))
			{
				card_type = Card.CardType.AMERICAN_EXPRESS;
				card_american_image.setBackgroundResource(R.drawable.american_checked);
				card_master_image.setBackgroundResource(R.drawable.master_card);
				card_visa_image.setBackgroundResource(R.drawable.visa);
			}
			break;
			
		case R.id.card_master:
			if(card_type == null)
			{
				card_type = Card.CardType.MASTER_CARD;
				card_master_image.setBackgroundResource(R.drawable.master_card_checked);
			}
			else if(!card_type.equals(Card.CardType.MASTER_CARD))
			{
				card_type = Card.CardType.MASTER_CARD;
				card_american_image.setBackgroundResource(R.drawable.american);
				card_master_image.setBackgroundResource(R.drawable.master_card_checked);
				card_visa_image.setBackgroundResource(R.drawable.visa);
			}
			break;
			
		case R.id.card_visa:
			if(card_type == null)
			{
				card_type = Card.CardType.VISA_CARD;
				card_visa_image.setBackgroundResource(R.drawable.visa_checked);
			}
			else if(!card_type.equals(Card.CardType.VISA_CARD))
			{
				card_type = Card.CardType.VISA_CARD;
				card_american_image.setBackgroundResource(R.drawable.american);
				card_master_image.setBackgroundResource(R.drawable.master_card);
				card_visa_image.setBackgroundResource(R.drawable.visa_checked);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Empties the whole card preference file, the count included; saveCards relies on this so that
	 * no keys are left from a longer list.
	 */
	public void clearCards()
	{
		SharedPreferences pref = activity.getSharedPreferences(Preference.CARDS_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Writes each card under its 1-based index, so index 0 goes to CARD_TYPE+1, CARD_NO+1 and
	 * CARD_EXPIRY+1, and then stores the count. An empty list writes nothing, so after clearCards
	 * the count is missing and loadCards reads it as 0.
	 */
	public void saveCards()  //all the cards will be cleared and saved again to update their order.
	{
		
		SharedPreferences pref = activity.getSharedPreferences(Preference.CARDS_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		if(cards_array.size() != 0)
		{
			for(int i =0;i<cards_array.size();i++)
			{
				Card card = cards_array.get(i);
				editor.putString(Preference.Card.CARD_TYPE+(i+1), card.getCardType());
				editor.putString(Preference.Card.CARD_NO+(i+1), card.getCardNo());
				// The expiry is kept as text in the getFormatedExpiry form and read back through
				// getCalenderFromExpiry.
				editor.putString(Preference.Card.CARD_EXPIRY+(i+1), getFormatedExpiry(card.getExpiry().get(Calendar.MONTH), card.getExpiry().get(Calendar.YEAR)));
			}
			
			editor.putInt(Preference.NO_OF_CARDS, cards_array.size());
			editor.commit();
		}
	}
	
	
	/**
	 * Reads NO_OF_CARDS cards back in index order and appends them to cards_array without clearing
	 * it first, so it expects an empty list.
	 */
	public void loadCards()
	{
		SharedPreferences pref = activity.getSharedPreferences(Preference.CARDS_PREF, Context.MODE_PRIVATE);
		int no_of_cards = pref.getInt(Preference.NO_OF_CARDS, 0);
		Log.e("NO_OF_CARDS", no_of_cards+"---------------------");
		if(no_of_cards != 0)
		{
			for(int i =1;i<=no_of_cards;i++)
			{
				String card_type = pref.getString(Preference.Card.CARD_TYPE+i, "");
				String card_no = pref.getString(Preference.Card.CARD_NO+i, "");
				String card_expiry = pref.getString(Preference.Card.CARD_EXPIRY+i, "");
				// Only the month and year of the parsed Calendar are used.
				Calendar expiry = getCalenderFromExpiry(card_expiry);
				
				Card card = new Card(card_type, card_no);
				card.setExpiry(expiry.get(Calendar.MONTH), expiry.get(Calendar.YEAR));
				cards_array.add(card);
			}
		}
	}
	
	/**
	 * Reads the stored cards back from preferences and logs them, so the output shows what was
	 * written, not what is in memory.
	 */
	public void logCards()
	{
		SharedPreferences pref = activity.getSharedPreferences(Preference.CARDS_PREF, Context.MODE_PRIVATE);
		int no_of_cards = pref.getInt(Preference.NO_OF_CARDS, 0);
		Log.e("NO_OF_CARDS", no_of_cards+"---------------------");
		if(no_of_cards != 0)
		{
			for(int i =1;i<=no_of_cards;i++)
			{
				
				Log.e(Preference.Card.CARD_TYPE+i, pref.getString(Preference.Card.CARD_TYPE+i, "not found"));
				// only the last four digits of the card number are logged
				String card_no = pref.getString(Preference.Card.CARD_NO+i, "not found");
				Log.e(Preference.Card.CARD_NO+i, card_no.length() > 4 ? "****" + card_no.substring(card_no.length() - 4) : card_no);
				Log.e(Preference.Card.CARD_EXPIRY+i, pref.getString(Preference.Card.CARD_EXPIRY+i, "not found"));
				
				System.out.println("--------------------");
				
			}
		}
	}
	
	/**
	 * Turns a 0-based month and a year into the stored expiry text. For example, Calendar.MARCH
	 * (2) with year 31 gives "Mar, 31". A month outside 0 to 11 leaves only the year digits.
	 */
	public String getFormatedExpiry(int month, int yr)
	{
		String exp = "";
		switch (month) {
		case Calendar.JANUARY:
			exp = "Jan, ";
		break;
		case Calendar.FEBRUARY:
			exp = "Feb, ";
		break;
		

		case Calendar.MARCH:
			exp = "Mar, ";
		break;
		
		case Calendar.APRIL:
			exp = "Apr, ";
			break;
			
		case Calendar.MAY:
			exp = "May, ";
			break;

		case Calendar.JUNE:
			exp = "Jun, ";
		break;
		
		case Calendar.JULY:
			exp = "Jul, ";
			break;
			
		case Calendar.AUGUST:
			exp = "Aug, ";
			break;
			
		case Calendar.SEPTEMBER:
			exp = "Sep, ";
			break;
			
		case Calendar.OCTOBER:
			exp = "Oct, ";
			break;
			
		case Calendar.NOVEMBER:
			exp = "Nov, ";
			break;

		case Calendar.DECEMBER:
			exp = "Dec, ";
		break;

		default:
			break;
		}
		
		return exp+yr;
	}
	
	/**
	 * Reverse of getFormatedExpiry. It splits on ", ", matches the month abbreviation and parses
	 * the rest as the year. The string must hold ", " followed by a whole number, or parsing the
	 * year throws.
	 */
	public Calendar getCalenderFromExpiry(String expiry)
	{
		String [] parts = expiry.split(", ");
		int month = -1;
		if(parts[0].equals("Jan"))
			{
				month = Calendar.JANUARY;
			}
		else if(parts[0].equals("Feb"))
			{
				month = Calendar.FEBRUARY;
			}
		else if(parts[0].equals("Mar"))
			{
				month = Calendar.MARCH;
			}
		else if(parts[0].equals("Apr"))
			{
				month = Calendar.APRIL;
			}
		else if(parts[0].equals("May"))
			{
				month = Calendar.MAY;
			}
		else if(parts[0].equals("Jun"))
		{
			month = Calendar.JUNE;
		}
		else if(parts[0].equals("Jul"))
		{
			month = Calendar.JULY;
		}
		else if(parts[0].equals("Aug"))
		{
			month = Calendar.AUGUST;
		}
		else if(parts[0].equals("Sep"))
		{
			month = Calendar.SEPTEMBER;
		}
		else if(parts[0].equals("Oct"))
		{
			month = Calendar.OCTOBER;
		}
		else if(parts[0].equals("Nov"))
		{
			month = Calendar.NOVEMBER;
		}
		else if(parts[0].equals("Dec"))
		{
			month = Calendar.DECEMBER;
		}
		
		// Starts from the current moment, so the time of day is kept; only the day, month and year
		// are overwritten.
		Calendar cal = Calendar.getInstance();
		// the first of the month, so a shorter month does not roll over into the next
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.YEAR, Integer.parseInt(parts[1]));
		return cal;
	}
	
	/**
	 * Adapter for the cards gallery. Each item shows a card's image, number, expiry and serial
	 * number, plus delete and edit buttons whose tags hold that serial number.
	 */
	public class CardAdapter extends BaseAdapter
	{
		
		Context context;
		
		int itemBackground;
		
		ArrayList<Card> _cards;
		
		public CardAdapter(Context c, ArrayList<Card> cards)
		{
			
			context = c;
			this._cards = cards;
			
		}
		
		@Override
		public int getCount() {
			return this._cards.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the Card; callers that need the card index
			// cards_array with it.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int pos, View convertView, final ViewGroup parent) {
			
			Log.e("POSITION", pos+"");
			View v;
			// A view is built and bound only when none is reused, so a reused view keeps the
			// content it was first given.
			if (convertView == null) {
				Card card = cards_array.get(pos);
				LayoutInflater li = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				v = li.inflate(R.layout.card_details, null);
				v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				
				ImageView card_image = (ImageView)v.findViewById(R.id.card_image);
				if(card.getCardType().equals(Card.CardType.VISA_CARD))
				{
					card_image.setBackgroundResource(R.drawable.visa_simple);
				}
				else if(card.getCardType().equals(Card.CardType.MASTER_CARD))
				{
					card_image.setBackgroundResource(R.drawable.master_card_simple);
				}
				else if(card.getCardType().equals(Card.CardType.AMERICAN_EXPRESS))
				{
					card_image.setBackgroundResource(R.drawable.american_simple);
				}
				
				((TextView)v.findViewById(R.id.card_number)).setText("Card No:\n"+card.getCardNo());
				((TextView)v.findViewById(R.id.card_expiry)).setText("Expiry: "+getFormatedExpiry(card.getExpiry().get(Calendar.MONTH), card.getExpiry().get(Calendar.YEAR)));
				((TextView)v.findViewById(R.id.sr_no)).setText((pos+1)+"");
				
				final ImageView delete_image = (ImageView)v.findViewById(R.id.delete_image);
				// Tags keep the 1-based serial number; the click handlers subtract one to index
				// cards_array.
				delete_image.setTag((pos+1)+"");
				
				final ImageView edit_image = (ImageView)v.findViewById(R.id.edit_image);
				edit_image.setTag((pos+1)+"");
				
				if(cards_array.size() == 0)
				{
					((LinearLayout)activity.findViewById(R.id.proceed_layout)).setVisibility(View.GONE);
				}
				else
				{
					((LinearLayout)activity.findViewById(R.id.proceed_layout)).setVisibility(View.VISIBLE);
				}
				
				((ImageView)v.findViewById(R.id.delete_image)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v1) {
						
						// The card is looked up when the click happens, from the tag, so the
						// dialog shows the card at that serial number in the current list.
						final int tag = Integer.parseInt(delete_image.getTag().toString());
						
						final Card card = cards_array.get(tag-1);
						
						final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
						
						Window window = dialog.getWindow();
						window.setGravity(Gravity.CENTER);
						window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						
						dialog.setTitle(null);
						dialog.setContentView(R.layout.delete_confirm_dialog);
						
						if(card.getCardType().equals(Card.CardType.VISA_CARD))
						{
							dialog.findViewById(R.id.card_image).setBackgroundResource(R.drawable.visa_simple);
						}
						else if(card.getCardType().equals(Card.CardType.MASTER_CARD))
						{
							dialog.findViewById(R.id.card_image).setBackgroundResource(R.drawable.master_card_simple);
						}
						else if(card.getCardType().equals(Card.CardType.AMERICAN_EXPRESS))
						{
							dialog.findViewById(R.id.card_image).setBackgroundResource(R.drawable.american_simple);
						}
						
						((TextView)dialog.findViewById(R.id.card_number)).setText("Card No:\n"+card.getCardNo());
						((TextView)dialog.findViewById(R.id.card_expiry)).setText("Expiry: "+getFormatedExpiry(card.getExpiry().get(Calendar.MONTH), card.getExpiry().get(Calendar.YEAR)));
						
						((ImageView)dialog.findViewById(R.id.yes_image)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Confirming removes the card, rebuilds the gallery, renumbers the
								// item views, updates the proceed row and resets the form.
								dialog.cancel();
								
								cards_array.remove(tag-1);
								
								Gallery cards_linear = (Gallery) activity.findViewById(R.id.cards);
								cards_linear.setAdapter(new CardAdapter(activity, cards_array));
								
								// Tags and serial numbers are rewritten from 1 upward so that they
								// again match positions in cards_array after the removal.
								for(int i =0;i<cards_linear.getChildCount();i++)
								{
									View cardView = cards_linear.getChildAt(i);
									((ImageView)cardView.findViewById(R.id.delete_image)).setTag((i+1)+"");
									((ImageView)cardView.findViewById(R.id.edit_image)).setTag((i+1)+"");
									((TextView)cardView.findViewById(R.id.sr_no)).setText((i+1)+"");
								}
								
								if(cards_array.size() == 0)
								{
									((LinearLayout)activity.findViewById(R.id.proceed_layout)).setVisibility(View.GONE);
								}
								else
								{
									((LinearLayout)activity.findViewById(R.id.proceed_layout)).setVisibility(View.VISIBLE);
								}
								
								card_american_image.setBackgroundResource(R.drawable.american);
								card_master_image.setBackgroundResource(R.drawable.master_card);
								card_visa_image.setBackgroundResource(R.drawable.visa);
								card_type = null;
								((EditText)activity.findViewById(R.id.card_no_edit)).setText("");
								((TextView)activity.findViewById(R.id.expiry_edit)).setText("");
								
								// Leaving edit mode here stops a pending edit from writing into a
								// card whose index has just shifted.
								editCardIndex = -1;
								activity.card_month = 0;
								activity.card_yr = 0;
								
								// Clearing and then saving means that removing the last card
								// leaves no count stored, so loadCards then finds 0 cards.
								clearCards();
								
								saveCards();
								
								logCards();
								
								
							}
						});
						
						((ImageView)dialog.findViewById(R.id.no_image)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								dialog.cancel();
							}
						});
						dialog.show();
					}
				});
				
				
				((ImageView)v.findViewById(R.id.edit_image)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v1) {
						
						// Loads the tapped card into the form and switches submit to edit mode.
						// The serial number is read from the delete button's tag, which always
						// holds the same value as the edit button's.
						int tag = Integer.parseInt(delete_image.getTag().toString());
						
						Card card = cards_array.get(tag-1);
						
						if(card.getCardType().equals(Card.CardType.VISA_CARD))
						{
							card_visa_image.setBackgroundResource(R.drawable.visa_checked);
							card_american_image.setBackgroundResource(R.drawable.american);
							card_master_image.setBackgroundResource(R.drawable.master_card);
							card_type = Card.CardType.VISA_CARD;
						}
						else if(card.getCardType().equals(Card.CardType.MASTER_CARD))
						{
							card_american_image.setBackgroundResource(R.drawable.american);
							card_master_image.setBackgroundResource(R.drawable.master_card_checked);
							card_visa_image.setBackgroundResource(R.drawable.visa);
							card_type = Card.CardType.MASTER_CARD;
						}
						else if(card.getCardType().equals(Card.CardType.AMERICAN_EXPRESS))
						{
							card_american_image.setBackgroundResource(R.drawable.american_checked);
							card_master_image.setBackgroundResource(R.drawable.master_card);
							card_visa_image.setBackgroundResource(R.drawable.visa);
							card_type = Card.CardType.AMERICAN_EXPRESS;
						}
						
						((EditText)activity.findViewById(R.id.card_no_edit)).setText(card.getCardNo());
						((TextView)activity.findViewById(R.id.expiry_edit)).setText(getFormatedExpiry(card.getExpiry().get(Calendar.MONTH), card.getExpiry().get(Calendar.YEAR)));
						// The picked expiry is copied into the activity so that submit validates
						// and saves it unchanged unless the dialog changes it.
						activity.card_month = card.getExpiry().get(Calendar.MONTH);
						activity.card_yr = card.getExpiry().get(Calendar.YEAR);
						// Makes the next submit overwrite this card instead of appending a new
						// one.
						editCardIndex = tag - 1;
						
						((TextView)activity.findViewById(R.id.title)).setText("Edit Card");
						
						
					}
				});
				
				
			} else {
				v = convertView;
				
			}
			
			return v;
		}
	}
	
	/**
	 * Shows the logout icon only when BaseActivity.regNumber is set.
	 */
	public void initialize_logout()
	{
		if(BaseActivity.regNumber == null)
		{
			((ImageView)activity.findViewById(R.id.logout_cards)).setVisibility(View.GONE);
		}
		else
		{
			((ImageView)activity.findViewById(R.id.logout_cards)).setVisibility(View.VISIBLE);
		}
	}
	
}
