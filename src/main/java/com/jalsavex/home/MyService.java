/*
 * When started, the service first launches a background read of the device address book, which
 * refreshes the stored SOS contacts and then texts every SOS number. It then looks in the
 * external-storage bluetooth folder for a shared HTML file whose body is "y". If it finds one, it
 * looks up the last known location, turns it into a street address and posts the configured
 * messages to Twitter and Facebook with that address appended. Work is spread over AsyncTasks and
 * plain threads that all read the shared fields fullAddress, accessTokenTw and
 * sharedPreferencesSetting, and the service stops itself 30 seconds after each start.
 */
package com.jalsavex.home;

import android.app.PendingIntent;
import android.app.Service;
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
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.jalsavex.data.SosDBHelper;
import com.jalsavex.info.ContactInfo;
import com.lorrivex.social.TwitterSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class MyService extends Service{

    /**
     * KEY names the preferences file that holds the Facebook credentials, and TOKEN and EXPIRES
     * are the keys read from it by onStartCommand and restoreCredentials.
     */
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS = new String[] {"publish_stream"};
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	/**
	 * Created on the wall-post worker thread and then read by postToWall on that same thread.
	 */
	private Facebook facebook;
	private SharedPreferences sharedPreferences=null;
	/**
	 * Read only to decide whether a Facebook post is attempted at all; the session itself is
	 * rebuilt from the same preference file by restoreCredentials.
	 */
	private String accessTokenfb=null;

	private TwitterSession tSession=null;
	/**
	 * Set on the main thread before updateTwitterStatus is executed, and read later by that task
	 * on its background thread.
	 */
	private AccessToken accessTokenTw=null;
	
	/**
	 * Holds the user's message texts under the keys "tw", "fb" and "sms"; onStartCommand assigns
	 * it before any task or thread that reads it is started.
	 */
	private SharedPreferences sharedPreferencesSetting=null;

	private LocationManager lm = null;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	private String fullAddress = null;
	/**
	 * lat and lng stay 0.0 until a provider returns a last known fix, and getAddress geocodes
	 * whatever values they hold.
	 */
	private double lat;//latitude
	private double lng;//longitude

    private final IBinder binder = new MyBinder();

    /**
     * Lets a client bound in the same process reach this service instance directly.
     */
    public class MyBinder extends Binder {
        MyService getService() {
            return MyService.this;
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }



    /**
     * The contact sync is started before the location lookup, but its onPostExecute is delivered
     * on the main thread and so cannot run until this method returns. By then getCurrentLocation
     * has already filled fullAddress if the "y" path was taken, so the SMS texts can include the
     * address.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

          Toast.makeText(this, "_Service Started", Toast.LENGTH_LONG).show();
          // Must be assigned before anything below reads it, including the contact task's sendSms
          // call on the main thread.
          sharedPreferencesSetting = getSharedPreferences("SettingPref",Context.MODE_PRIVATE);
          // The "" argument is ignored, because doInBackground does not read its parameters.
          new DownloadContacts().execute("");

        File sdCardRoot = Environment.getExternalStorageDirectory();
        File bluetoothDir = new File(sdCardRoot, "/bluetooth");
        if(bluetoothDir.exists()){

            File btContentFile = null;
            for (File f : bluetoothDir.listFiles()) {

                // Only the first file with exactly this name is handled; the break after the try
                // block ends the scan.
                if (f.getName().equals("bluetooth_content_share.html")){
                    btContentFile = f;
                    BufferedReader br = null;
                    try {


                        String sCurrentLine;
                        String allText = "";
                        br = new BufferedReader(new FileReader(btContentFile));

                        // Lines are joined with no separator, so tags that were split across lines
                        // become one searchable string.
                        while ((sCurrentLine = br.readLine()) != null) {
                            System.out.println(sCurrentLine);
                            allText = allText + sCurrentLine;
                        }
                        // Adding 6 skips the length of "<body>". For
                        // "<html><body>y</body></html>", indexOf("<body>") is 6, so the start is
                        // 12; indexOf("</body>") is 13, so substring(12, 13) gives "y".
                        String actualString = allText.substring(allText.indexOf("<body>") + 6, allText.indexOf("</body>"));
                        System.out.println("---- " + actualString);
                        Toast.makeText(this, actualString, 2000).show();

                        // The text is trimmed and compared case-insensitively, so a body of " Y "
                        // also triggers the alert.
                        if (actualString.trim().equalsIgnoreCase("y")) {

                            System.out.println("y is recieved");
                            Toast.makeText(this, "y is recieved", 2000).show();

                            // This runs synchronously on the main thread, so fullAddress is ready
                            // before the tweet and wall-post texts are built below.
                            getCurrentLocation(this);



                            sharedPreferences = getSharedPreferences(KEY, Context.MODE_PRIVATE);
                            accessTokenfb = sharedPreferences.getString(TOKEN, null);

                            tSession = new TwitterSession(this);
                            accessTokenTw = tSession.getAccessToken();

                            // A tweet is posted only when a saved Twitter access token exists.
                            if(accessTokenTw!=null){
                                try {
                                    System.out.println("---before updateTwitterStatus ---");
                                    // The tweet text, including the address, is fixed here on the
                                    // main thread before the task starts.
                                    if(fullAddress==null)
                                        new updateTwitterStatus().execute(sharedPreferencesSetting.getString("tw",""));
                                    else{


                                        new updateTwitterStatus().execute(sharedPreferencesSetting.getString("tw","")+" - I am near "+fullAddress);
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }

                            if (accessTokenfb != null) {

                                // The Facebook requests block on the network, so they run on a
                                // separate thread rather than on the main thread.
                                Thread thread = new Thread(new Runnable() {
                                    public void run() {

                                        try {

                                            facebook = new Facebook(APP_ID);
                                            // This loads the stored token and expiry into the new
                                            // Facebook object; the isSessionValid check below then
                                            // decides whether to post.
                                            restoreCredentials(facebook);

                                            if (!facebook.isSessionValid()) {
                                                System.out.println("access token is not valid ");

                                            } else {
                                                System.out.println("in else access token is valid ");


                                                if (fullAddress == null)
                                                    postToWall(sharedPreferencesSetting.getString("fb", ""));
                                                else
                                                    postToWall(sharedPreferencesSetting.getString("fb", "") + " - I am near " + fullAddress);

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // The trigger file is deleted in finally, whatever the outcome of the
                            // read, so the same file is not acted on again at the next start.
                            btContentFile.delete();
                            if (br != null)
                                br.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }

            }

            if(btContentFile!=null){

                Toast.makeText(this, "exist", 1000).show();
            }


        }



        // The Handler is created on the main thread, so stopSelf runs there 30000 ms (30 seconds)
        // after each start. It ends the service but does not stop threads that have already been
        // started.
        new Handler().postDelayed(new Runnable() {
               @Override
              public void run() {
                  stopSelf();
             }
        }, 30000); // delay as parameter to Handler (millisecond)

        // The system will not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
       super.onDestroy();
       Log.e("_SERVICE","_destroyed");
    }

    /**
     * Reads the address book off the main thread, then syncs the stored SOS records and sends the
     * texts back on the main thread.
     */
    private class DownloadContacts extends AsyncTask<String, Integer, ArrayList<ContactInfo>>
    {
        /** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() */
        protected ArrayList<ContactInfo> doInBackground(String... url)
        {
            return fetchContacts();
        }

        /** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() */
        protected void onPostExecute(ArrayList<ContactInfo> al)
        {
            // The sync runs first because sendSms reads its numbers from the same database that
            // synchronizeContacts may update.
            synchronizeContacts(al);
            sendSms();

        }
    }
    /**
     * Every call uses request code 0 and flags 0, so each message shares a matching broadcast to
     * SeriousBroadcastReceiver, which fires once the text is sent. Exceptions are caught and
     * printed, so one failing number does not affect the others.
     */
    private void sendSMS(Context context, String number, String msg)
    {
        try {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, SeriousBroadcastReceiver.class), 0);
            SmsManager sms = SmsManager.getDefault();
            sms.sendTextMessage(number, null, msg, pi, null);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }


    /**
     * The context must be a ContextWrapper, such as this service, or the cast fails.
     */
    public ArrayList<String> getAllContactNumbers(Context context){
        SosDBHelper sosdb=new SosDBHelper();
        return sosdb.getSosNumbers((ContextWrapper) context, sosdb);
    }


    /**
     * GPS is read first and the network provider second, so when both have a fix the network
     * values win. If neither has one, lat and lng keep their earlier values, and getAddress runs
     * either way.
     */
    public void getCurrentLocation(Context context){


        lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        // The toast only informs the user; the lookup continues and the alert is still sent
        // without fresh coordinates.
        if(!gps_enabled && !network_enabled) {
            // notify user

            Toast toast = Toast.makeText(context, "neither gps("+gps_enabled+") nor network("+network_enabled+") provider is enabled", Toast.LENGTH_SHORT);
            toast.show();
        }

        Location location = null;


        if(gps_enabled){

            location=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if(location!=null){

                lat=location.getLatitude();
                lng=location.getLongitude();
            }
        }

        if(network_enabled){

            location=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(location!=null){

                lat=location.getLatitude();
                lng=location.getLongitude();
            }
        }

        getAddress(context);
    }

    /**
     * Only the first geocoder result is used, and its first three address lines are joined as
     * "line0 line1, line2". For example, "12 Main St", "Springfield" and "USA" become "12 Main St
     * Springfield, USA". If there is no result or the lookup fails, the exception is caught and
     * fullAddress keeps its previous value.
     */
    public void getAddress(Context context){
        try {


            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(context, Locale.getDefault());

            addresses = geocoder.getFromLocation(lat, lng, 1);

            String address = addresses.get(0).getAddressLine(0);
            String city = addresses.get(0).getAddressLine(1);
            String country = addresses.get(0).getAddressLine(2);

            fullAddress = address + " " + city + ", " + country;

            Toast.makeText(context,	"address is "+address+" city is "+city+" country is "+country, 3000).show();

        } catch (Exception e) {

            e.printStackTrace();

        }


    }


    /**
     * The expiry defaults to 0 when nothing is stored. The caller ignores the boolean returned
     * here and calls isSessionValid again itself.
     */
    public boolean restoreCredentials(Facebook facebook) {
        SharedPreferences sharedPreferences = getSharedPreferences(KEY, Context.MODE_PRIVATE);
        facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
        facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }



    /**
     * Makes blocking network calls, so it must be called from a worker thread after facebook has
     * been created and restored. The response from the "me" request is discarded, and the feed
     * response is only logged.
     */
    public void postToWall(String text){

        System.out.println("----inside postToWall-----");

        Bundle parameters = new Bundle();
        parameters.putString("message",text);
        parameters.putString("description", "topic share");
        try
        {
            facebook.request("me");
            String response =facebook.request("me/feed",parameters,	"POST");
            Log.d("Tests", "got response: " + response);

            if (response == null || response.equals("") || response.equals("false")) {
                System.out.println("----inside postToWall if-----");

            }
            else
            {
                System.out.println("----inside postToWall else-----");
            }
        }
        catch (Exception e){
            System.out.println("----inside postToWall catch-----");
            e.printStackTrace();
        }



    }




    /**
     * Sends the SMS message to every SOS number, each through its own background thread.
     */
    public  void sendSms()
    {
        ArrayList<String> al=getAllContactNumbers(this);

        Iterator<String> itr=al.iterator();
        while (itr.hasNext()) {
            // The variable is final so that each thread captures its own number.
            final String number=itr.next();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    System.out.println("inside thread of sendSms number is "+number);
                    // The message is chosen when the thread runs, so it uses whatever fullAddress
                    // holds at that moment.
                    if(fullAddress==null)
                        sendSMS(MyService.this,number, sharedPreferencesSetting.getString("sms",""));
                    else
                        sendSMS(MyService.this,number, sharedPreferencesSetting.getString("sms","")+" - I am near "+fullAddress);
                }
            });
            thread.start();

        }
    }


    /**
     * For each stored SOS contact, the loop scans the address-book list for the same id. The
     * stored record is updated when the name differs, or when any stored number that is present
     * differs from the number in the same slot of the address book. The ph flags tell updateSos
     * which slots were in use.
     */
    public void synchronizeContacts(ArrayList<ContactInfo> contactInfoList){
        System.out.println("inside thread of sendSms number is ");
        SosDBHelper sosdb=new SosDBHelper();
        ArrayList<ContactInfo> al=sosdb.getContactInfos(this, sosdb);

        try
        {
            Iterator<ContactInfo> itrSos=al.iterator();
            while(itrSos.hasNext()){
                ContactInfo contactInfoSos=itrSos.next();
                Iterator<ContactInfo> itr=contactInfoList.iterator();

                while (itr.hasNext())
                {
                    ContactInfo contactInfo=itr.next();
                    // Address-book contacts with no stored match are skipped, and stored contacts
                    // missing from the address book are left unchanged.
                    if(contactInfo.id.equals(contactInfoSos.id)){
                        //update in sos db if required
                        boolean isToBeUpdated=false;

                        boolean ph1Exist=false;
                        boolean ph2Exist=false;
                        boolean ph3Exist=false;

                        if(!contactInfo.name.equals(contactInfoSos.name)){
                            isToBeUpdated=true;
                        }

                        // A stored number that is null, "" or the text "null" counts as absent, so
                        // a new number in that slot of the address book does not by itself cause
                        // an update.
                        if(contactInfoSos.phoneNumber1!=null && !contactInfoSos.phoneNumber1.equals("") && !contactInfoSos.phoneNumber1.equals("null")){
                            ph1Exist=true;
                            if(!contactInfoSos.phoneNumber1.equals(contactInfo.phoneNumber1)){
                                isToBeUpdated=true;
                            }
                        }

                        if(contactInfoSos.phoneNumber2!=null && !contactInfoSos.phoneNumber2.equals("") && !contactInfoSos.phoneNumber2.equals("null")){
                            ph2Exist=true;
                            if(!contactInfoSos.phoneNumber2.equals(contactInfo.phoneNumber2)){
                                isToBeUpdated=true;
                            }
                        }

                        if(contactInfoSos.phoneNumber3!=null && !contactInfoSos.phoneNumber3.equals("") && !contactInfoSos.phoneNumber3.equals("null")){
                            ph3Exist=true;
                            if(!contactInfoSos.phoneNumber3.equals(contactInfo.phoneNumber3)){
                                isToBeUpdated=true;
                            }
                        }

                        if(isToBeUpdated){
                            sosdb.updateSos(this, sosdb, contactInfo, ph1Exist, ph2Exist, ph3Exist);
                        }



                    }
                }
            }


        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only home, mobile and work get their own labels; every other type code falls back to
     * "other".
     */
    public String checkType(int t){
        String type="other";

        switch (t) {
            case Phone.TYPE_HOME:
                type="home";
                break;
            case Phone.TYPE_MOBILE:
                type="mobile";
                break;
            case Phone.TYPE_WORK:
                type="work";
                break;

        }
        return type;
    }


    /**
     * Contacts are read in display-name order, and only the first three phone rows of each contact
     * are kept, in cursor order. Contacts with no phone number are still added, with null numbers.
     */
    public ArrayList<ContactInfo> fetchContacts() {



        ArrayList<ContactInfo> contactList=new ArrayList<ContactInfo>();

        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String Phone_CONTACT_ID = Phone.CONTACT_ID;
        String NUMBER = Phone.NUMBER;

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(CONTENT_URI, null,null, null,"DISPLAY_NAME ASC");
        if (cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                ContactInfo contactInfo=new ContactInfo();
                String contact_id = cursor.getString(cursor.getColumnIndex( _ID ));
                contactInfo.id=contact_id;
                contactInfo.name=cursor.getString(cursor.getColumnIndex( DISPLAY_NAME ));
                // HAS_PHONE_NUMBER comes back as text and is parsed to an int, so any value above
                // 0 triggers the phone query.
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex( HAS_PHONE_NUMBER )));
                if (hasPhoneNumber > 0) {

                    // The contact id is bound to the "?" placeholder, so only that contact's phone
                    // rows are returned.
                    Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null,Phone_CONTACT_ID + " = ?", new String[]{contact_id}, null);
                    if(phoneCursor.moveToNext()){

                        contactInfo.phoneNumber1=phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
                        int type =phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));

                        contactInfo.ph1type=checkType(type);


                        if(phoneCursor.moveToNext()){


                            contactInfo.phoneNumber2=phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));

                            int type2 =phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));

                            contactInfo.ph2type=checkType(type2);


                            if(phoneCursor.moveToNext()){

                                contactInfo.phoneNumber3=phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));

                                int type3 =phoneCursor.getInt(phoneCursor.getColumnIndex(Phone.TYPE));

                                contactInfo.ph3type=checkType(type3);
                            }

                        }

                    }
                    phoneCursor.close();

                }

                contactList.add(contactInfo);
            }

        }
        cursor.close();
        return contactList;
    }

    /**
     * Builds a twitter4j client from the consumer key and secret in BaseActivity plus the stored
     * access token, then posts the first argument as a status. Twitter errors are logged, and the
     * task always returns null to an empty onPostExecute.
     */
    class updateTwitterStatus extends AsyncTask<String, String, String> {

		/**
		 * Posts the given text as a tweet
		 * */
		protected String doInBackground(String... args) {
			Log.d("Tweet Text", "> " + args[0]);
			System.out.println("---in doin background---"+args[0]);
			String status=args[0];
			try {
				
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(BaseActivity.CONSUMER_KEY);
				builder.setOAuthConsumerSecret(BaseActivity.CONSUMER_SECRET);
				System.out.println("access token twitter present ---"+(accessTokenTw != null));
				
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(
						accessTokenTw);

				// This is a blocking network call, which is why it runs in doInBackground.
				twitter4j.Status response = twitter.updateStatus(status);

				Log.d("Status", "> " + response.getText());
			} catch (TwitterException e) {
				// Error in updating status
				System.out.println("---inside catch doin background---"+args[0]);
				Log.d("Twitter Update Error", e.getMessage());
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
		}

	}
}
