/*
 * Base activity that provides a card-expiry picker: onCreateDialog builds a date dialog for
 * CARD_DIALOG_ID, limits it to dates from now on and hides its day spinner through reflection, so
 * only month and year can be chosen. The picked month and year are formatted as "Mon, yyyy" by
 * getFormatedExpiry and written into the expiry_edit field of the subclass's layout, and
 * getCalenderFromExpiry turns such a string back into a Calendar.
 */
package com.lorrivex;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.jalsavex.home.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

public class DealsBase extends FragmentActivity {
	
	public static final int CARD_DIALOG_ID = 1;
	
	/**
	 * Last formatted expiry, e.g. "Dec, 2015"; empty until a date is picked.
	 */
	String expiry="";
	int card_day, card_month, card_yr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
    protected Dialog onCreateDialog(int id) {
    	DatePickerDialog datePicker =null;
    	switch(id){
    	case CARD_DIALOG_ID:
    		// The dialog starts on today's year, month and day.
    		datePicker = new DatePickerDialog(this,android.R.style.Theme_Translucent_NoTitleBar, mDateSetListener,
                    Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    		try {
    			// Reads the dialog's private mDatePicker field by name; if the field is absent,
    			// the NoSuchFieldException is printed and the dialog is returned without the
    			// minimum date or the hidden day spinner.
    			Field mDatePickerField= datePicker.getClass().getDeclaredField("mDatePicker");
    			mDatePickerField.setAccessible(true);
    			DatePicker mDatePickerInstance= (DatePicker)mDatePickerField.get(datePicker);
    			try {
    				Method setMinDate = mDatePickerInstance.getClass().getMethod("setMinDate", long.class);
    				// A minimum of the current time stops months before the present from being
    				// chosen.
    				setMinDate.invoke(mDatePickerInstance, Calendar.getInstance().getTimeInMillis());
    			} catch (Exception e){
    				e.printStackTrace();
    			}
    			// hide the day spinner so only month and year can be picked
    			Field[] fields = mDatePickerInstance.getClass().getDeclaredFields();
    			for (Field field : fields) {
    			    if (field.getName().equals("mDaySpinner")) {
    			        field.setAccessible(true);
    			        Object dayPicker = field.get(mDatePickerInstance);
    			        ((View) dayPicker).setVisibility(View.GONE);
    			    }
    			}
    		}catch (NoSuchFieldException e) {
    			e.printStackTrace();
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
    		}

    		// The window wraps its content and is centred vertically on screen.
    		datePicker.getWindow().setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    		Window window = datePicker.getWindow();
    	    WindowManager.LayoutParams wlp = window.getAttributes();
    	    wlp.gravity = Gravity.CENTER_VERTICAL;
    	    window.setAttributes(wlp);
    		break;
    		}
    	// Any id other than CARD_DIALOG_ID returns null.
    	return datePicker;
    }

	/** Callback received when the user "picks" a date in the dialog */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
    public void onDateSet(DatePicker view, int year, 
    						int monthOfYear, int dayOfMonth) {
    	// Only year and month are kept, since the day spinner is hidden and the day is not part of
    	// the expiry.
    	card_yr = year;
    	card_month = monthOfYear;
    	expiry = getFormatedExpiry(card_month, card_yr);
    	((EditText)findViewById(R.id.expiry_edit)).setText(expiry);
        }
    };

	/**
	 * Takes a zero-based Calendar month, e.g. (Calendar.DECEMBER = 11, 2015) gives "Dec, 2015".
	 */
	public String getFormatedExpiry(int month, int yr) {
		String exp="";
    	switch(month){
    	case Calendar.JANUARY: exp = "Jan, "; break; 
    	case Calendar.FEBRUARY: exp = "Feb, "; break; 
    	case Calendar.MARCH: exp = "Mar, "; break; 
    	case Calendar.APRIL: exp = "Apr, "; break; 
    	case Calendar.MAY : exp = "May, "; break; 
    	case Calendar.JUNE: exp = "Jun, "; break; 
    	case Calendar.JULY: exp = "Jul, "; break; 
    	case Calendar.AUGUST: exp = "Aug, "; break; 
    	case Calendar.SEPTEMBER: exp = "Sep, "; break; 
    	case Calendar.OCTOBER: exp = "Oct, "; break; 
    	case Calendar.NOVEMBER: exp = "Nov, "; break; 
    	case Calendar.DECEMBER: exp = "Dec, "; break; 
    	}
    	// A month outside 0 to 11 leaves exp empty, so the result is just the year, e.g. "2015".
    	return exp+yr;
	}
	
	public Calendar getCalenderFromExpiry(String expiry) {
//		e.g. Dec, 2015
		String[] parts = expiry.split(", ");
		// An unrecognised prefix leaves -1; a lenient Calendar then treats month -1 as December of
		// the year before, so "Xyz, 2015" yields December 2014.
		int month = -1;
		
		if(parts[0].equals("Jan")){
			month = Calendar.JANUARY;
		}else if (parts[0].equals("Feb")){
			month = Calendar.FEBRUARY;
		}else if(parts[0].equals("Mar")){
			month = Calendar.MARCH;
		}else if(parts[0].equals("Apr")){
			month = Calendar.APRIL;
		}else if(parts[0].equals("May")){
			month = Calendar.MAY;
		}else if(parts[0].equals("Jun")){
			month = Calendar.JUNE;
		}else if(parts[0].equals("Jul")){
			month = Calendar.JULY;
		}else if(parts[0].equals("Aug")){
			month = Calendar.AUGUST;
		}else if(parts[0].equals("Sep")){
			month = Calendar.SEPTEMBER;
		}else if(parts[0].equals("Oct")){
			month = Calendar.OCTOBER;
		}else if(parts[0].equals("Nov")){
			month = Calendar.NOVEMBER;
		}else if(parts[0].equals("Dec")){
			month = Calendar.DECEMBER;
		}
		
		// The day is the first, so a shorter month does not roll over into the next; time fields
		// keep the current values.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, month);
		// A string without ", " has no parts[1] and throws, as does a non-numeric year.
		cal.set(Calendar.YEAR, Integer.parseInt(parts[1]));
		
		return cal;
	}

}
