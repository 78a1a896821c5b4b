/*
 * Drives the deal detail screen of the DealsHome activity. The constructor reads the current deal
 * from the activity, attaches the share and map click handlers, and starts two asynchronous AQuery
 * requests: one for the dealer's other deals and one for deals in the same category and
 * sub-category. The similar-deals callback builds Deals objects, skipping the deal on screen, and
 * fills the nearby coordinate lists that the map button hands to DealMap. It then inflates one
 * clickable row per deal. Favourites live in shared preferences as a '#'-joined string of deal
 * ids, mirrored in memory by fav_deals. Twitter sharing downloads the dealer thumbnail on a
 * background task and posts it with the tweet.
 */
package com.lorrivex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorrivex.social.TwitterApp;
import com.lorrivex.social.TwitterSession;
import com.lorrivex.utils.Deals;
import com.lorrivex.utils.Preference;
import com.lorrivex.utils.URL;
import com.google.android.gms.maps.model.LatLng;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class DealDetailManager {
	
	Context context;
	/**
	 * The same object as context, cast to DealsHome, so context must be a DealsHome or the
	 * constructor throws ClassCastException.
	 */
	DealsHome activity;
	/**
	 * Snapshot of activity.deal_detail taken at construction; share, map, load_deal and the
	 * request URLs all read this deal.
	 */
	Deals deal_detail;
	LinearLayout similar_deals_inner;
	
	AQuery aq;
	TextView map_type;
	ProgressDialog progress;
	
	TwitterApp twitterApp;
	
	boolean back_pressed=false;
	
	 private TwitterSession tSession = null;
	 /**
	  * Null until the Twitter session holds a token; the twitter share handler uses it to choose
	  * between authorizing and posting, and the login listener refreshes it.
	  */
	 private AccessToken accessTokenTw = null;
	   
	 int count=0;
	 /**
	  * nearby_lat, nearby_lng and dealer_names are parallel lists, where index i in each describes
	  * the same similar deal; they are appended to in the similar-deals callback and sent to
	  * DealMap.
	  */
	 final ArrayList<String> nearby_lat=new ArrayList<String>();    
	 final ArrayList<String> nearby_lng=new ArrayList<String>();
	 final ArrayList<String>  dealer_names=new ArrayList<String>(); 
	 /**
	  * Last file written by String_to_File; each call overwrites the same file.
	  */
	 File casted_image;
	 
	 String deal_cat;
	 String deal_sub_cat;
	 String deal_id;
	 /**
	  * In-memory copy of the saved favourite deal ids, rebuilt from preferences by load_fav_deals.
	  */
	 ArrayList<String> fav_deals=new ArrayList<String>();
	public DealDetailManager(Context context)
	{
		this.context=context;
		this.activity=(DealsHome) context;
		// activity.deal_detail must already be set before this object is built, since every later
		// step dereferences it.
		this.deal_detail=activity.deal_detail;
		this.similar_deals_inner=(LinearLayout) activity.findViewById(R.id.similar_deals_inner);
		aq = new AQuery(activity);
		tSession = new TwitterSession(activity);
		   accessTokenTw = tSession.getAccessToken();
		   
		   // The other-deals and similar-deals sections are re-shown here because the request
		   // callbacks hide them when their results are empty or hold a single entry.
		   TextView other_deals_label=(TextView) activity.findViewById(R.id.other_deals_label);
		   other_deals_label.setVisibility(View.VISIBLE);
		   
		   LinearLayout other_deals_linear=(LinearLayout) activity.findViewById(R.id.other_deals_linear);
		   other_deals_linear.setVisibility(View.VISIBLE);
		   
		   LinearLayout similar_deals_linear=(LinearLayout) activity.findViewById(R.id.similar_deals_linear);
		   similar_deals_linear.setVisibility(View.VISIBLE);
		   
		 
		  ImageView social_icon=(ImageView) activity.findViewById(R.id.social_icon);
		  social_icon.setOnClickListener(new View.OnClickListener() {
			   
			   @Override
			   public void onClick(View v) {
				   // getLocationOnScreen fills location with the icon's x and y in screen pixels;
				   // together with the icon height they place the popup.
				   int[] location = new int[2];
				   ImageView social_icon=(ImageView) activity.findViewById(R.id.social_icon);
				   social_icon.getLocationOnScreen(location);
				   social_icon.getMeasuredHeight();
				   int icon_height=social_icon.getHeight() ;
				   
				   // share options popup, placed just below the share icon
				   final Dialog dialog = new Dialog(activity,android.R.style.Theme_Translucent_NoTitleBar);
			       Window window = dialog.getWindow();
			       window.setGravity(Gravity.CENTER);
			       window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			       dialog.setTitle(null);
			       dialog.setContentView(R.layout.share_dialog);
			       dialog.setCancelable(true);
			       dialog.setCanceledOnTouchOutside(true);
			       WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			       // With TOP|LEFT gravity, x and y are offsets from the top-left corner, so the
			       // popup's top-left sits at the icon's left edge, one icon height below the
			       // icon's top.
			       wmlp.gravity = Gravity.TOP | Gravity.LEFT;
			       wmlp.x = location[0];   //x position
			       wmlp.y = location[1]+icon_height;   //y position
			       dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			           @Override 
			           public void onCancel(DialogInterface dialog){
			           }           
			       });

				   TextView facebook_share=(TextView) dialog.findViewById(R.id.facebook_share);
				   facebook_share.setOnClickListener(new View.OnClickListener() {
					   
					   @Override
					   public void onClick(View v) {
						   dialog.cancel();
						    // A valid session shares through FBThread, which shows a progress
						    // dialog around the call; otherwise login is called directly on the UI
						    // thread with the same dealer name, image and description arguments.
						    if (activity.facebookSupport.isSessionValid()) {
						    	new FBThread().execute("");
						    } else {
						    	activity.facebookSupport.login(deal_detail.getDealer_name(), 
		    						"http://www.company.example", 
		    						"http://deals-server.example/app/getImage.jsp?id="+deal_detail.getDealer_id(),
		    						deal_detail.getDeal_desc());
							}

						}
				   });
				   
				   TextView twitter_share=(TextView) dialog.findViewById(R.id.twitter_share);
				   twitter_share.setOnClickListener(new View.OnClickListener() {
					   
					   @Override
					   public void onClick(View v) {
						   dialog.cancel();
						   // A fresh TwitterApp is built on every tap; its listener is what posts
						   // once authorization completes.
						   twitterApp = new TwitterApp(activity,BaseActivity.CONSUMER_KEY, BaseActivity.CONSUMER_SECRET);
						   twitterApp.setListener(mTwLoginDialogListener);
						   // Without a stored token the user is sent through authorization, and
						   // mTwLoginDialogListener.onComplete posts afterwards; with a token the
						   // tweet is posted at once.
						   if(accessTokenTw ==null){
							   System.out.println("---for twitter authorize---");
							   twitterApp.authorize();
						   }else{
							   try{
								   System.out.println("---before updateTwitterStatus---");
								   // For example, description "20% off" and dealer "Cafe" give the
								   // tweet "20% off @ Cafe".
								   String tweet=deal_detail.getDeal_desc()+" @ "+deal_detail.getDealer_name();
								   new updateTwitterStatus().execute(tweet);
							   }catch(Exception e)
							   {
								   e.printStackTrace();
							   }
							   
						   }
						   
					   }
				   });
				   
				   TextView mail_share=(TextView) dialog.findViewById(R.id.mail_share);
				   mail_share.setOnClickListener(new View.OnClickListener() {
					   
					   @Override
					   public void onClick(View v) {
						   dialog.cancel();
						   String body = "<a href='http://golf.example'>Golf</a>";
						   Intent mailIntent = new Intent(Intent.ACTION_VIEW);
					        // Html.fromHtml(body).toString() drops the anchor markup and keeps
					        // only its text, so the mail body is the deal description, a newline,
					        // then that plain text.
					        Uri data = Uri.parse("mailto:?subject=Deal:"+deal_detail.getDealer_name()+"&body="+deal_detail.getDeal_desc()+"\n"+Html.fromHtml(body).toString());
					        mailIntent.setData(data);
					        activity.startActivity(mailIntent);
					   }
				   });
				   
				   dialog.show();
			   }
			  });
		  
		  
		  
		  ImageView map_deals=(ImageView) activity.findViewById(R.id.map_deals);
		  map_deals.setOnClickListener(new View.OnClickListener() {
			   
			   @Override
			   public void onClick(View v) {
				   
				   LatLng my_latlng=DealsService.getMyLatLng();
				   Intent i=new Intent(activity,DealMap.class);
				   // These lists are filled only when the similar-deals response arrives, so a tap
				   // before then sends empty lists.
				   i.putStringArrayListExtra("NEARBY_LAT",nearby_lat);
				   i.putStringArrayListExtra("NEARBY_LNG",nearby_lng);
				   i.putStringArrayListExtra("NEARBY_DEALER",dealer_names);
				   i.putExtra("LAT",deal_detail.getLoc_latitude());
				   i.putExtra("LONG",deal_detail.getLoc_longitude());
				   i.putExtra("DEALER_NAME",deal_detail.getDealer_name());
				   i.putExtra("DEALER_ADD",deal_detail.getDealer_address());
				   i.putExtra("DEALER_ID",deal_detail.getDealer_id());
				   // The distance is truncated to one decimal place: 2345 becomes 23.45, then int
				   // 23, then 2.3f; values below 100 give 0.0.
				   int distance=(int) (deal_detail.getDistance()/100.0);
				   float exact_loc=(float)distance/10;
				   i.putExtra("DISTANCE",exact_loc);
				   i.putExtra("MY_LAT",my_latlng.latitude);
				   i.putExtra("MY_LNG",my_latlng.longitude);
				activity.startActivity(i);
			   }
			  });
		  
		  // Query string built by plain concatenation of the dealer id and the current deal id.
		  String url=URL.DealersService.getOtherDealsByDealer+"dealer_id="+deal_detail.getDealer_id()+"&deal_id="+deal_detail.getDeal_id();
		  getOtherDealsByDealer(url);
		  
		 
		  String url1=URL.DealersService.getFilteredDeals+"?cat="+deal_detail.getDeal_cat()+"&sub_cat="+deal_detail.getDeal_sub_cat();
		  getSimilarDeals(url1);
		  
		  // fav_deals is consulted when similar-deal rows are built, to mark saved deals and block
		  // saving them again.
		  load_fav_deals();
	}

	/**
	 * Receives the outcome of twitterApp.authorize(); on success it reads the token from the
	 * session and posts the fixed status string through updateTwitterStatus.
	 */
	private TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {

		@Override
		public void onError(String value) {
			Toast.makeText(activity, "Sorry, Failed to authenticate",2000).show();
		}

		@Override
		public void onComplete(final String value) {
			 try{
			System.out.println("in on complete "+value);
			// The token is re-read from the session because the field still holds the null it had
			// when the share button was tapped.
			accessTokenTw = tSession.getAccessToken();
			if(accessTokenTw != null){
				try {
					System.out.println("---before updateTwitterStatus ---");
					new updateTwitterStatus().execute("hi, again..");
				  } catch (Exception e) {
				   e.printStackTrace();
				  }   
			   
			}
			 }catch (Exception e) {
				 if(null!=e.getMessage()){
					 e.getMessage().contains("duplicate");
				 }
				 e.printStackTrace();
			}
			
			
		}
	};
	
	/**
	 * Fills the header views from deal_detail, using the same one-decimal truncation for the
	 * distance as the map button.
	 */
	public void load_deal()
	{
		TextView dealer0=(TextView) activity.findViewById(R.id.dealer0);
		dealer0.setText(deal_detail.getDealer_name());
		TextView address0=(TextView) activity.findViewById(R.id.address0);
		address0.setText(deal_detail.getDealer_address());
		TextView distance0=(TextView) activity.findViewById(R.id.distance0);
		int distance=(int) (deal_detail.getDistance()/100.0);
		float exact_loc=(float)distance/10;
		distance0.setText(String.valueOf(exact_loc)+" KM");
		TextView deal_desc0=(TextView) activity.findViewById(R.id.deal_desc0);
		deal_desc0.setText(deal_detail.getDeal_desc());
		ImageView image0=(ImageView) activity.findViewById(R.id.image0);
		// AQuery loads the dealer thumbnail with memory and file caching enabled and a target
		// width of 80.
		aq.id(image0).image(URL.DealersService.getDealerThumbnail+deal_detail.getDealer_id(), true, true, 80, 0, null, -1, 1.0F);
	}
	
	/**
	 * Expects a JSON object with an "other deals" array. A null response shows a toast with the
	 * HTTP status code, and a missing array key is only logged, leaving the views as they were.
	 */
	public void getOtherDealsByDealer(String url)
	{
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				
				if(json!=null)
				{
					try{
						JSONArray jsonArray= json.getJSONArray("other deals");
						// A non-empty array hides the "no deal" label and shows the text view,
						// while an empty one hides the whole other-deals section.
						if(jsonArray.length()>0)
						{
							TextView no_deal=(TextView) activity.findViewById(R.id.no_deal);
							no_deal.setVisibility(View.GONE);
							TextView other_deals=(TextView) activity.findViewById(R.id.other_deals);
							other_deals.setVisibility(View.VISIBLE);
						}
						else
						{
							TextView other_deals_label=(TextView) activity.findViewById(R.id.other_deals_label);
							other_deals_label.setVisibility(View.GONE);
							
							LinearLayout other_deals_linear=(LinearLayout) activity.findViewById(R.id.other_deals_linear);
							other_deals_linear.setVisibility(View.GONE);
						  
						}
						String other_deals="";
				 	      
						for(int i=0;i<jsonArray.length();i++)
				    	  {
				 	           JSONObject jsonObject = jsonArray.getJSONObject(i);
				 	           String deal_desc1="";
				 	           // DEAL_DESC is optional; a missing key leaves an empty description
				 	           // rather than aborting the loop.
				 	           try{
				 	        	  deal_desc1 = jsonObject.get("DEAL_DESC").toString();
				 	           }catch(Exception e){}
									 	   
				 	           other_deals = other_deals+" - "+deal_desc1;
				 	           // The newline goes only between entries, so descriptions "A" and
				 	           // "B" give " - A\n - B" with no trailing line.
				 	           if(i<jsonArray.length()-1)
				 	           {
				 	        	  other_deals=other_deals+"\n";
				 	           }
				    	  }
				 	      
				 	     TextView other_deals_text_view = (TextView) activity.findViewById(R.id.other_deals);
				 	      
				 	      
						other_deals_text_view.setText(other_deals);
						}
						catch(JSONException e)
						{
					  e.printStackTrace();
					  Log.e("error", e.toString());
					 }
				   
				  }
				  else
				  {
					  Toast.makeText(aq.getContext(), "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
				  }
				 
			}
		}
		);

	
	}
	
	/**
	 * Expects a "dealers" array. Each entry becomes a Deals object unless it is the deal already
	 * shown, and the survivors feed the map lists and the row views.
	 */
	public void getSimilarDeals(String url)
	{
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				
				 final ArrayList<Deals> filtered_deals=new ArrayList<Deals>();
				 
				JSONArray jsonArray;
				try {
			
					if(json!=null)
					{
						jsonArray = json.getJSONArray("dealers");
				 
						// Exactly one result hides the similar-deals section; zero results leave
						// it visible with no rows.
						if(jsonArray.length()==1)
						{
							LinearLayout other_deals_linear=(LinearLayout) activity.findViewById(R.id.similar_deals_linear);
							other_deals_linear.setVisibility(View.GONE);
						  
						}
				 	      
						for(int i=0;i<jsonArray.length();i++)
				    	  {
				 	           JSONObject jsonObject = jsonArray.getJSONObject(i);
				 	           // All keys except DEAL_DESC are required; a missing one throws
				 	           // JSONException, which skips the rest of the callback, so no rows
				 	           // are built.
				 	           String dealer_id = jsonObject.get("DEALER_ID").toString();
				 	           String deal_id = jsonObject.get("DEAL_ID").toString();
				 	           String dealer_name = jsonObject.get("DEALER_NAME").toString();
				 	           String dealer_address = jsonObject.get("DEALER_ADDRESS").toString();
				 	           String deal_category = jsonObject.get("DEAL_CATEGORY").toString();
				 	           String deal_sub_category = jsonObject.get("DEAL_SUB_CATEGORY").toString();
				    	       String deal_closed = jsonObject.get("DEAL_CLOSED").toString();
				    	       String deal_desc="";
				    	       try{
				    	    	    deal_desc = jsonObject.get("DEAL_DESC").toString();
						    	   }catch(Exception e){}
				    	       String loc_lat = jsonObject.get("LOC_LATITUDE").toString();
				    	       String loc_lng = jsonObject.get("LOC_LONGITUDE").toString();
				   
				    	       System.out.println("this.deal_id: "+deal_detail.getDeal_id());
				 	    	   System.out.println("deal id : "+deal_id);
				 	    	  // Deal ids are compared as strings so that the deal already on
				 	    	  // screen is not listed as similar to itself.
				 	    	  if(!deal_id.equals(deal_detail.getDeal_id()))
				 	    	  {
				 	    		Deals deal=new Deals(dealer_id,deal_id,dealer_name,dealer_address,deal_category,deal_sub_category,deal_desc,deal_closed);
				 	    		  
				 	    		 deal.setLoc_latitude(loc_lat);
				 	    		 deal.setLoc_longitude(loc_lng);
					             filtered_deals.add(deal);
				 	    	  }
				 	    	  }
				 	      
						  // Called on the whole filtered list before any row reads getDistance.
						  DealsService.setLocationOnDeals(filtered_deals);
						  for(int i=0;i<filtered_deals.size();i++)
						   {
							   Deals deal=filtered_deals.get(i);
							   nearby_lat.add(deal.getLoc_latitude());
							   nearby_lng.add(deal.getLoc_longitude());
							   dealer_names.add(deal.getDealer_name());
						   }
				   
				  // Clearing first keeps rows from a previous response from staying in the
				  // container.
				  similar_deals_inner.removeAllViews();
				  for(int i=0;i<filtered_deals.size();i++)
				  {
					  LayoutInflater inflater = activity.getLayoutInflater(); 
				      final View v = inflater.inflate(R.layout.deals_view, null);
				      
				        final Deals _deal=filtered_deals.get(i);
				     
				       
				       LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				               LinearLayout.LayoutParams.WRAP_CONTENT);
				       // setMargins takes pixels, so each row gets a 5px top gap.
				       params.setMargins(0, 5, 0, 0);
				       v.setLayoutParams(params);
				      
				      ImageView  image_v=(ImageView) v.findViewById(R.id.image);
				      TextView dealer_v=(TextView) v.findViewById(R.id.dealer);
				      TextView deal_v=(TextView) v.findViewById(R.id.deal);
				      TextView distance_v=(TextView) v.findViewById(R.id.distance);
				      
				      dealer_v.setText(filtered_deals.get(i).getDealer_name());
				      deal_v.setText(filtered_deals.get(i).getDeal_desc());
				      int distance=(int) (filtered_deals.get(i).getDistance()/100.0);
				      float exact_loc=(float)distance/10;
				      distance_v.setText(String.valueOf(exact_loc)+" KM");
				      // Final copy of the loop index so the favourite dialog handler can find its
				      // deal in filtered_deals.
				      final int ii = i;
				      
				      final ImageView  favourite=(ImageView) v.findViewById(R.id.favourite);
				      // The tag holds the deal id, which the click handler checks against
				      // fav_deals before offering to save.
				      favourite.setTag(filtered_deals.get(i).getDeal_id());
				      
				      // Deals already saved get the black star and no click listener, so they
				      // cannot be added twice from this row.
				      if(fav_deals.contains(filtered_deals.get(i).getDeal_id()))
				      {
				    	  favourite.setBackgroundResource(R.drawable.st_black);  
				      }
				      else
				      {
				           favourite.setOnClickListener(new View.OnClickListener() {
					   
					           @Override
					            public void onClick(View v) {
					   
					            	DialogInterface.OnClickListener click_handler=new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch(which)
											{
											case DialogInterface.BUTTON_NEGATIVE:
										        //  ---- No button was clicked ----
									              Toast.makeText(activity, "No Clicked", Toast.LENGTH_LONG).show();
									              break;
									        case DialogInterface.BUTTON_POSITIVE:
									              //  ---- Yes button was clicked ---- 
									              
									              SharedPreferences pref = activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE);
													SharedPreferences.Editor editor = pref.edit();
												String fav_deals_str = pref.getString(Preference.Deals.FAV_DEALS, "");
												// The first id is stored bare and later ones are
												// prefixed with '#', e.g. "12" becomes "12#34";
												// load_fav_deals splits on the same separator.
												if(fav_deals_str.equals(""))
												{
													fav_deals_str=fav_deals_str+filtered_deals.get(ii).getDeal_id();
												}
												else
												{
													fav_deals_str=fav_deals_str+"#"+filtered_deals.get(ii).getDeal_id();
												}
												editor.putString(Preference.Deals.FAV_DEALS,fav_deals_str);
												// Besides the id list, the deal's toString() is
												// stored under a key made of FAV_DEALS followed by
												// the deal id.
												editor.putString(Preference.Deals.FAV_DEALS+filtered_deals.get(ii).getDeal_id(),filtered_deals.get(ii).toString());
												editor.commit();
												// Refreshing fav_deals makes a second tap on the
												// same row show the "already saved" toast instead of
												// the dialog.
												load_fav_deals();
												
												fav_deals_str = pref.getString(Preference.Deals.FAV_DEALS, "");
												
									              break;
										        }
									        }
									
							                };
							                if(!fav_deals.contains(favourite.getTag()))
							                new AlertDialog.Builder(activity)
												.setMessage("Add to favourite..?")
												.setPositiveButton("Yes", click_handler)
												.setNegativeButton("No", click_handler)
												.show();
							                else
								            Toast.makeText(activity, "Deals already saved in favourite", 1000).show();
							               }
							   
					          });	
				      }
				     
				      
				      aq.id(image_v).image(URL.DealersService.getDealerThumbnail+filtered_deals.get(i).getDealer_id(), true, true, 80, 0, null, -1, 1.0F);
				      
				     	v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
					                 // Replaces the activity's current deal, then simulates a
					                 // click on deal_detail_linear so the activity's own handler
					                 // for that view takes over with the new deal.
					                 activity.deal_detail=_deal; 
					                 activity.findViewById(R.id.deal_detail_linear).performClick();
				                    }
				         });
				     
						   
				      similar_deals_inner.addView(v);
						  }
					  }
				   }
				catch(JSONException e)
				{
					  e.printStackTrace();
					  Log.e("error", e.toString());
				}
				
				
			}
		
		});
		
	}
	
	/**
	 * Downloads img_url into a fixed attachment.jpg at the external storage root, deleting any
	 * previous copy first. Any exception is only printed, so the returned file may be empty or
	 * partial. It does network I/O and is called from updateTwitterStatus.doInBackground.
	 */
	public File String_to_File(String img_url){
	    File rootSdDirectory = Environment.getExternalStorageDirectory(); 
	try {
	    casted_image = new File(rootSdDirectory, "attachment.jpg");
	    if(casted_image.exists())
	    {
	    	casted_image.delete();
	    }
	    casted_image.createNewFile();
	    
	   FileOutputStream fos  = new FileOutputStream(casted_image);

	   java.net.URL url = new java.net.URL(img_url);     
       HttpURLConnection connection = (HttpURLConnection)url.openConnection();
       connection.setRequestMethod("GET");
       connection.setDoOutput(true);
       connection.connect();
       InputStream in = connection.getInputStream();
       int bytesRead = -1;
       byte[] buffer = new byte[1024];
       // read returns -1 at end of stream, which ends the loop; each chunk writes only the bytes
       // actually read.
       while ((bytesRead = in.read(buffer)) > 0) {
           fos.write(buffer, 0, bytesRead);
      }
	   fos.close(); 
	  }
	 catch(Exception e){
	   System.out.print(e);
	 }

	return casted_image;
	}
	
	public void initialize_logout()
	{
		
	}
	
	/**
	 * Rebuilds fav_deals from preferences. The empty check matters because splitting "" on '#'
	 * would yield one empty id; "12#34" yields ["12", "34"].
	 */
	public void load_fav_deals()
	{
		// Clearing first keeps ids from a previous load from being duplicated.
		fav_deals.clear();
		SharedPreferences pref = this.activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE);
		String fav_deals_str = pref.getString(Preference.Deals.FAV_DEALS, "");
		if(!fav_deals_str.equals(""))
		{
			String[] fav_deals_array=fav_deals_str.split("#");
			for(String fav_deal: fav_deals_array)
			{
				this.fav_deals.add(fav_deal);
			}
			
		}
	}
	
	/**
	 * Posts args[0] as a status with the dealer thumbnail attached. The client is built from the
	 * consumer key and secret plus the access token stored in accessTokenTw.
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
		            
			     // accessTokenTw is read on the worker thread; callers set it before execute,
			     // either at construction or in the login listener.
			     Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessTokenTw);  
				 File f=String_to_File(URL.DealersService.getDealerThumbnail+deal_detail.getDealer_id());
		    StatusUpdate st = new StatusUpdate(status);
		     st.setMedia(f);
		    // Single File upload  
		    twitter4j.Status response = twitter.updateStatus(st);  
		  
			   Log.d("Status", "> " + response.getText());
		  
		    } catch(TwitterException e) {
		    	System.out.println("---inside catch doin background---"+args[0]);
		   Log.d("Twitter Update Error", e.getMessage());
		    }
		  return null;
		  }
		  
		  protected void onPostExecute(String file_url) {
		  }
		  
		 }
	
	
	
	/**
	 * Runs the Facebook login call off the UI thread, with an indeterminate progress dialog shown
	 * in onPreExecute and dismissed in onPostExecute.
	 */
	public class FBThread extends AsyncTask<String, Void, String> {

    	 protected String doInBackground(String... login) {
    		 try{
    			 activity.facebookSupport.login(deal_detail.getDealer_name(),
 					   "http://www.google.com", 
 					   URL.DealersService.getDealerThumbnail+deal_detail.getDealer_id(),
 					   deal_detail.getDeal_desc());
				 } catch (Exception ex) {
				     ex.printStackTrace();
				 }
    		 return null;
    	 }

    	 protected void onPreExecute() {
    		 super.onPreExecute();
    		 // Stored in the shared progress field, so onPostExecute dismisses whichever dialog
    		 // this field last held.
    		 progress = ProgressDialog.show(activity,
    				 "Facebook share",
    				 "please wait...", true);
    	 }

    	 protected void onPostExecute(final String result) {
    		 try{
    		  progress.dismiss();
    		 }catch(Exception ex)
    		 {
    			 ex.printStackTrace();
    		 }
    	 }
     }
}
