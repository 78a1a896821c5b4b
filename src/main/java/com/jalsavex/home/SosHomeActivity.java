package com.jalsavex.home;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrivex.utils.URL;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.minedor.WebServiceHelper;
import com.jalsavex.data.SosDBHelper;
import com.jalsavex.info.ContactInfo;
import com.lorrivex.social.TwitterSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class SosHomeActivity extends Activity implements View.OnClickListener  {
	private ImageView sosAllContacts=null,sosSettings=null,sosContacts=null,sosSend=null,sos_follow=null;
	private ImageView back=null;
	private ImageView home=null;
	/**
	 * Created with the activity on the main thread, so every Runnable posted here runs on the UI
	 * thread, even when posted from the Facebook worker thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared by every button path. Each show replaces the reference, so any later cancel acts on
	 * whichever dialog was shown last.
	 */
	private ProgressDialog pd = null;
	private SharedPreferences sharedPreferences = null;
    /**
     * Read again from preferences on every send tap; a null value skips the Facebook post.
     */
    private String accessTokenfb = null;
	private TwitterSession tSession=null;
    /**
     * Set from TwitterSession on each send tap and read later by updateTwitterStatus on its worker
     * thread.
     */
    private AccessToken accessTokenTw = null;
	private SharedPreferences sharedPreferencesSetting = null;
	private SharedPreferences.Editor editor=null;
	private LocationManager lm=null;
	/**
	 * Provider flags and coordinates are overwritten by each getCurrentLocation call. lat and lng
	 * start at 0.0 and keep their last values when no fix is returned.
	 */
	boolean gps_enabled=false;
	boolean network_enabled=false;
	private double lat, lng;
	/**
	 * Null until getAddress succeeds. Nothing clears it afterwards, so a later failed lookup
	 * leaves the earlier address in the messages.
	 */
	private String fullAddress=null;
	private Facebook facebook;
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String[] PERMISSIONS =
        new String[] {"publish_stream"};

    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    /**
     * Name of the preferences file that holds the saved Facebook token under the TOKEN key.
     */
    private static final String KEY = "facebook-credentials";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sos_home);
		sosSend = (ImageView)findViewById(R.id.sos_send);
		sosSend.setOnClickListener(this);

	    sosAllContacts = (ImageView)findViewById(R.id.sos_all_contacts);
	    sosAllContacts.setOnClickListener(this);

	    sosContacts=(ImageView)findViewById(R.id.sos_contacts);
	    sosContacts.setOnClickListener(this);
		
		sosSettings =(ImageView)findViewById(R.id.sos_settings);
		sosSettings.setOnClickListener(this);
		
		sos_follow  = (ImageView)findViewById(R.id.sos_follow);
		sos_follow.setOnClickListener(this);
		
		back = (ImageView)findViewById(R.id.back2);
		back.setOnClickListener(this);
		
		
    }
    public void onStop(){
		super.onStop();
		// Posted rather than run directly, so the cancel queues behind any dialog show already
		// posted by onClick.
		handler.post(new Runnable() {
			public void run() {
				if (pd != null && pd.isShowing()) { pd.cancel(); }
			}
		});
    }
    
    /**
     * For each stored SOS contact, finds the device contact with the same id and rewrites the
     * stored row when the name or any stored number differs. The phNExist flags tell updateSos
     * which of the three number slots held a value before.
     */
    public void synchronizeContacts(ArrayList<ContactInfo> alContacts){
System.out.println("inside thread of sendSms number is ");
		SosDBHelper sosdb = new SosDBHelper();
		ArrayList<ContactInfo> alSos=sosdb.getContactInfos(this, sosdb);
		try{
		    for(Iterator<ContactInfo> itrSos = alSos.iterator(); itrSos.hasNext();){
		    	ContactInfo contactInfoSos  = itrSos.next();
		    	for(Iterator<ContactInfo> itr = alContacts.iterator(); itr.hasNext();){
		    		ContactInfo contactInfo =  itr.next();
		    		if(contactInfo.id.equals(contactInfoSos.id)){
		    			boolean boolUpdate=false;
						boolean ph1Exist=false;
						boolean ph2Exist=false;
						boolean ph3Exist=false;
		    			// A name change alone is enough to trigger the update, even when every
		    			// number matches.
		    			if(!contactInfo.name.equals(contactInfoSos.name))
		    				boolUpdate=true;
		    			// A slot counts as filled only when it is non-null, non-empty and not the
		    			// literal text "null". Empty slots are never compared, so a number newly
		    			// added on the device does not by itself trigger an update.
		    			if(contactInfoSos.phoneNumber1!=null && !contactInfoSos.phoneNumber1.equals("") && !contactInfoSos.phoneNumber1.equals("null")){
		    				ph1Exist=true;
		    				if(!contactInfoSos.phoneNumber1.equals(contactInfo.phoneNumber1))
		    					boolUpdate=true;
		    			}
		    			if(contactInfoSos.phoneNumber2!=null && !contactInfoSos.phoneNumber2.equals("") && !contactInfoSos.phoneNumber2.equals("null")){
		    				ph2Exist=true;
		    				if(!contactInfoSos.phoneNumber2.equals(contactInfo.phoneNumber2))
		    					boolUpdate=true;
		    			}
		    			if(contactInfoSos.phoneNumber3!=null && !contactInfoSos.phoneNumber3.equals("") && !contactInfoSos.phoneNumber3.equals("null")){
		    				ph3Exist=true;
		    				if(!contactInfoSos.phoneNumber3.equals(contactInfo.phoneNumber3))
		    					boolUpdate=true;
		    			}
		    			// Example: the stored phoneNumber1 is "555" and the device has "556",
		    			// while phoneNumber2 is empty. That gives boolUpdate true, ph1Exist true
		    			// and ph2Exist false.
		    			if(boolUpdate)
		    				sosdb.updateSos(this, sosdb, contactInfo,ph1Exist,ph2Exist,ph3Exist);
		    		}
		    	}
		    }
		}catch(Exception err){
			err.printStackTrace();
		}
    }

    /**
     * Maps a ContactsContract phone type to a label. Any type other than home, mobile or work, for
     * example TYPE_FAX_WORK, falls to "other".
     */
    public String checkType(int type){
    	String strType="";
    	 switch (type) {
		    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		    	strType="home";
		        break;
		    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		    	strType="mobile";
		        break;
		    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		    	strType="work";
		        break;
		    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
		    	strType="other";
		        break;
		    default:
		    	strType="other";
		        break;
    	 }
    	 return strType;
    }
    public ArrayList<ContactInfo> fetchContacts() {

      ArrayList<ContactInfo> listContacts = new ArrayList<ContactInfo>();
      String phoneNumber = null;

     Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
      String _ID = ContactsContract.Contacts._ID;
      String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
      String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
      Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
      String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
      String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
      // In the Phone table DATA2 is the column behind Phone.TYPE, so it yields the numeric type
      // that checkType maps.
      String NUMBER_TYPE = ContactsContract.CommonDataKinds.Phone.DATA2;

      ContentResolver contentResolver = getContentResolver();

      Cursor cursor = contentResolver
        .query(CONTENT_URI, null,null, null, "DISPLAY_NAME ASC");

      if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
              ContactInfo contactInfo = new ContactInfo();
              String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
              contactInfo.id=contact_id;
              String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
              contactInfo.name=name;
              // HAS_PHONE_NUMBER is read as a string and parsed. Contacts with 0 are still added,
              // but with only id and name set.
              int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
              if (hasPhoneNumber > 0) {

               Cursor phoneCursor = contentResolver
                    .query(PhoneCONTENT_URI, null, Phone_CONTACT_ID+ " = ?",
                      new String[] { contact_id }, null);
                // up to three numbers per contact
                if(phoneCursor.moveToNext()){
                	// Numbers fill slots 1, 2 and 3 in the order the phone cursor returns them; a
                	// fourth or later number is never read.
                	phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                	contactInfo.phoneNumber1=phoneNumber;
                	int type = phoneCursor.getInt(phoneCursor.getColumnIndex(NUMBER_TYPE));
                	contactInfo.ph1type=checkType(type);
                	if(phoneCursor.moveToNext()){
                		phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                    	contactInfo.phoneNumber2=phoneNumber;
                    	type = phoneCursor.getInt(phoneCursor.getColumnIndex(NUMBER_TYPE));
                    	contactInfo.ph2type=checkType(type);
                    	if(phoneCursor.moveToNext()){
                    		phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                        	contactInfo.phoneNumber3=phoneNumber;
                        	type = phoneCursor.getInt(phoneCursor.getColumnIndex(NUMBER_TYPE));
                        	contactInfo.ph3type=checkType(type);
                    	}
                	}
                	
                }
                phoneCursor.close();
              }
              // Every row of the contacts cursor produces one entry, sorted by display name as
              // requested in the query.
              listContacts.add(contactInfo);
            }
      }
      cursor.close();
      return listContacts;
    }


    /**
     * Leaves the system back key with no effect; the on-screen back image in onClick is the way
     * out of this screen.
     */
    public void onBackPressed(){
    	
    }
    /**
     * Each button is tested with its own if against the stored view fields, and a view matches at
     * most one of them.
     */
    public void onClick(View v) {
    	if(v==back){
    		Intent intent = new Intent(SosHomeActivity.this, MyWorldHome.class);
    		startActivity(intent);
			finish();
		}
    	if(v==sos_follow){
    		// A null regNumber means no one is logged in. The follow list then asks for login
    		// instead of opening SosActivity.
    		if(BaseActivity.regNumber==null){
				BaseActivity.askForLogin(this, "You must be logged in My World to chat other My World users. Would you like to login now?", true);
			}else{
				handler.post(new Runnable() {
	  				public void run() {
	  					pd = ProgressDialog.show(SosHomeActivity.this, "", "Loading...");
	  				}
	  			});
				Intent intent = new Intent(SosHomeActivity.this, SosActivity.class);
				intent.putExtra("type","follow");
				// The mode is passed both as the "type" extra and through the static
				// BaseActivity.type.
				BaseActivity.type="follow";
	 			startActivity(intent);
			}
		}
    	if(v==sosSend){
    		handler.post(new Runnable() {
 				public void run() {
 					pd = ProgressDialog.show(SosHomeActivity.this, "", "Sending...");
 				}
 			});
 			// Runs fetchContacts off the UI thread. Its onPostExecute then syncs the contacts and
 			// sends the SMS, so texts go out only after the contact read finishes.
 			DownloadContacts dContacts = new DownloadContacts();
 			dContacts.execute(new String[]{""});                   				
			// Runs synchronously before the tokens are read, so the Twitter and Facebook texts
			// below already see the address this call sets.
			getCurrentLocation(this);
			sharedPreferencesSetting = getSharedPreferences("SettingPref", Context.MODE_PRIVATE);
			sharedPreferences = getSharedPreferences(KEY,Context.MODE_PRIVATE);
			accessTokenfb = sharedPreferences.getString(TOKEN,null);
			
			tSession = new TwitterSession(this);
			accessTokenTw = tSession.getAccessToken();
            if (accessTokenTw != null) {
				try {
					System.out.println("---before updateTwitterStatus ---");
					// With no address the tweet is the saved "tw" text alone; otherwise the
					// address suffix is appended.
					if(fullAddress==null)
						new updateTwitterStatus().execute(new String[]{sharedPreferencesSetting.getString("tw", "")});
					else
						new updateTwitterStatus().execute(new String[]{sharedPreferencesSetting.getString("tw", "")+" - I am near "+fullAddress});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            if(accessTokenfb!=null){
            	
           		 // Runs on a plain thread because restoreCredentials and postToWall are called
           		 // here. Every UI work is posted back through handler.
           		 new Thread(new Runnable() {			
     	        	public void run() {
     	    			try{	    		 		    				
     	    				 facebook = new Facebook(APP_ID);
     	    		    	 restoreCredentials(facebook);
     	    		    	 // Both branches cancel the "Sending..." dialog. The success toast
     	    		    	 // appears before postToWall runs, so it shows whatever the post
     	    		    	 // result turns out to be.
     	    		    	 if(!facebook.isSessionValid()){
     	    		    		 	handler.post(new Runnable() {
 	    							public void run() {
 	    								pd.cancel();
 	    							}
 	    						 });
     	    		    		 	System.out.println("access token is not valid ");
     	    		    	 }else{
     	    		    		 	handler.post(new Runnable() {
 	    							public void run() {
 	    								pd.cancel();
 	    								Toast.makeText(SosHomeActivity.this, "Messages sent successfully", 2000).show();
 	    							}
 	    						 });
     	    		    		 	System.out.println("in else access token is valid ");
     	    		    		 	if(fullAddress==null)
     	    		    		 		postToWall(sharedPreferencesSetting.getString("fb", ""));
     	    		    		 	else
     	    		    		 		postToWall(sharedPreferencesSetting.getString("fb", "")+" - I am near "+fullAddress);
     	    		    	 }
     	    			}catch(Exception err){
     	    				err.printStackTrace();
     	    			}
     	    		}
           		 }).start();
            }
		}
    	if(v==sosAllContacts){
    		handler.post(new Runnable() {
 				public void run() {
 					pd = ProgressDialog.show(SosHomeActivity.this, "", "Loading...");
 				}
 			});
			Intent intent = new Intent(SosHomeActivity.this, SosActivity.class);
			intent.putExtra("type", "all");
			BaseActivity.type = "all";
			startActivity(intent);
		}
		if(v==sosContacts){
			// Disabled until onResume re-enables it, so a second tap cannot launch SosActivity
			// again while the first launch is under way.
			sosContacts.setEnabled(false);
   			handler.post(new Runnable() {
   				public void run() {
   					pd = ProgressDialog.show(SosHomeActivity.this, "", "Loading...");
   				}
   			});
   			Intent intent = new Intent(SosHomeActivity.this, SosActivity.class);
   			intent.putExtra("type","sos");
   			BaseActivity.type = "sos";
   			startActivity(intent);
		}
		if(v==sosSettings){
			Intent intent = new Intent(SosHomeActivity.this, SettingActivity.class);
			startActivity(intent);
		}
    }

    private class DownloadContacts extends AsyncTask<String, Integer,ArrayList<ContactInfo>> {
        protected ArrayList<ContactInfo> doInBackground(String... urls)  {
        	return fetchContacts();
        }
        protected void onPostExecute(ArrayList<ContactInfo> al) {
			// Cancels the "Sending..." dialog before the sync and SMS loop run on the UI thread.
			pd.cancel();
			System.out.println("soslist size "+al.size());
			synchronizeContacts(al);
			sendSms();
        }
    }
	/**
	 * Reads the last known fix from GPS and then from the network provider. When both return a
	 * fix, the network one overwrites the GPS one. It then always calls getAddress, even with no
	 * fix.
	 */
	public void getCurrentLocation(Context context) {
		lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Only a toast; the code continues and geocodes whatever lat and lng already hold.
		if(!gps_enabled && !network_enabled) {
			// notify user
			Toast toast = Toast.makeText(context,
					"neither gps("+gps_enabled+") nor network("+network_enabled+") provider is enabled",
					Toast.LENGTH_SHORT);
			toast.show();
		}
		if(gps_enabled){
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location!=null)
			{
				lat=location.getLatitude();
				lng=location.getLongitude();
			}
		}
		if(network_enabled){
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location!=null)
				{lat=location.getLatitude();
				lng=location.getLongitude();
				}
		}
		getAddress(context);
	}
	/**
	 * Requests one Geocoder result and joins its first three address lines as "line0 line1,
	 * line2". Any exception, including an empty result list, is printed and leaves fullAddress
	 * unchanged.
	 */
	public void getAddress(Context context){
		try{
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = gcd.getFromLocation(lat,lng,1);
			String address=addresses.get(0).getAddressLine(0);
			String city=addresses.get(0).getAddressLine(1);
			String country=addresses.get(0).getAddressLine(2);
			fullAddress = address+" "+city+", "+country;
			Toast.makeText(context, "address is "+address+" city is "+city+" country is "+country, 3000).show();
		}catch(Exception err){
			err.printStackTrace();
		}
	}
    /**
     * Rebuilds a Facebook token from the stored string, with no expiry or refresh time and the
     * publish_stream permission. It opens a session with it, attaches that session to the given
     * Facebook object and returns its validity.
     */
    public boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = getSharedPreferences(KEY, Context.MODE_PRIVATE);
        com.facebook.AccessToken accessToken  = com.facebook.AccessToken.createFromExistingAccessToken(
        		sharedPreferences.getString(TOKEN, null),
                null,
                null,
                AccessTokenSource.FACEBOOK_APPLICATION_NATIVE,
                Arrays.asList(PERMISSIONS));
        Session session = Session.openActiveSessionWithAccessToken(this, accessToken,new Session.StatusCallback() {
            public void call(Session session, SessionState state,Exception exception) {
                   if (session != null && session.isOpened()) {
                       Session.setActiveSession(session);
                  }
            }
        });
        // The session is made active here and also in the callback, covering the case where it is
        // already open when the open call returns.
        if (session != null && session.isOpened()) {
            Session.setActiveSession(session);
        }
        facebook.setSession(session);
        return facebook.isSessionValid();
    }
	/**
	 * Posts the text to the user's feed as "message", with a fixed "description". It relies on the
	 * facebook field set by the send thread just before. Exceptions are printed, not rethrown.
	 */
	public void postToWall(String topic) {
		System.out.println("----inside postToWall-----");
		Bundle parameters = new Bundle();
		parameters.putString("message", topic);
		parameters.putString("description", "topic share");
		try {
			// The response to this profile request is discarded; only the feed POST result is
			// logged.
			facebook.request("me");
			String response = facebook.request("me/feed", parameters,"POST");
			Log.d("Tests", "got response: " + response);
		} catch (Exception e) {
			System.out.println("----inside postToWall catch-----");
			e.printStackTrace();
		}
	}
	
	
   
	
	/**
	 * Posts args[0] as a tweet using the app consumer key and secret from BaseActivity with the
	 * user token held in accessTokenTw. TwitterException is logged and the task always returns
	 * null.
	 */
	class updateTwitterStatus extends AsyncTask<String, String, String> {
	    @Override
		protected String doInBackground(String... args) {
	        Log.d("Tweet Text", "> " + args[0]);
	        System.out.println("---in doin background---"+args[0]);
	        String status = args[0];
	        try {
	            ConfigurationBuilder builder = new ConfigurationBuilder();
	            builder.setOAuthConsumerKey(BaseActivity.CONSUMER_KEY);
	            builder.setOAuthConsumerSecret(BaseActivity.CONSUMER_SECRET);
	            
	            Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessTokenTw);
	 
	            // Update status
	            twitter4j.Status response = twitter.updateStatus(status);
	             
	            Log.d("Status", "> " + response.getText());
	        } catch (TwitterException e) {
	        	System.out.println("---inside catch doin background---"+args[0]);
	            Log.d("Twitter Update Error", e.getMessage());
	        }
	        return null;
	    }
	    @Override
		protected void onPostExecute(String file_url) {
	          
	    }
	}
    /**
     * Starts one thread per stored SOS number. Each thread reads the "sms" text and fullAddress
     * when it runs, not when it is created.
     */
    public void sendSms(){
    	ArrayList<String> alNumbers = getAllContactNumbers(SosHomeActivity.this);
    	for(Iterator<String> itr = alNumbers.iterator(); itr.hasNext();){
    		final String number =  itr.next();
    		System.out.println("number "+number);
    		Thread t = new Thread(new Runnable() {
	         
    				 public void run() {
    					 System.out.println("inside thread of sendSms number is "+number);
    					 if(fullAddress==null)
	    					sendSMS(SosHomeActivity.this, number,sharedPreferencesSetting.getString("sms", ""));
    					 else
    						 sendSMS(SosHomeActivity.this, number,sharedPreferencesSetting.getString("sms", "")+" - I am near "+fullAddress);
    				 }
    			});
    		t.start();
    	}
    }
    private void sendSMS(Context context, String phoneNumber,String message) {        
         try {
        	 	System.out.println("MYWORLD before pending intent");
        	 	// The empty-intent broadcast is passed as the sent callback to sendTextMessage.
        	 	// Any exception from sending is caught and printed here.
        	 	PendingIntent pi = PendingIntent.getBroadcast(context, 0,
     				new Intent(), 0);                
        	 	SmsManager sms = SmsManager.getDefault();
        	 	sms.sendTextMessage(phoneNumber, null, message, pi, null);        
        	 	System.out.println("MYWORLD after pending intent");
         }catch(Exception err){
        	 System.out.println("MYWORLD exception pending intent "+err);
        	 err.printStackTrace();
         }
    }
    /**
     * The cast needs a ContextWrapper; an Activity is one, so the call from sendSms with this
     * activity meets it.
     */
    public ArrayList<String> getAllContactNumbers(Context context){
  		  SosDBHelper sosdb = new SosDBHelper();
  		  return sosdb.getSosNumbers((ContextWrapper) context, sosdb);
  	}
    /**
     * Restores the contacts button disabled in onClick and shows the logout image only while
     * regNumber is set.
     */
    protected void onResume(){
    	super.onResume();
    	sosContacts.setEnabled(true);
    	if(BaseActivity.regNumber==null)
		{
			((ImageView)findViewById(R.id.logout)).setVisibility(View.GONE);
		}
		else
		{
			((ImageView)findViewById(R.id.logout)).setVisibility(View.VISIBLE);
		}
    }
    /**
     * Sends the logout request for the current regNumber, then clears the static login fields and
     * hides the logout image.
     */
    public void logout(View v){
		new WebServiceHelper(this).logout(BaseActivity.regNumber, URL.logout);
		BaseActivity.regNumber=null;
		BaseActivity.name=null;
		ImageView logout_image=((ImageView)findViewById(R.id.logout));
		if(logout_image!=null)
			logout_image.setVisibility(View.GONE);

	}
	
	/**
	 * CLEAR_TOP with NEW_TASK brings MyWorldHome forward and drops activities above it. The
	 * "finish" extra goes along, and this screen closes.
	 */
	public void show_home(View v){
		 Intent intent = new Intent(SosHomeActivity.this,MyWorldHome.class);
		 intent.putExtra("finish",true);
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intent);
		 finish();
	}
   
}
