/*
 * Shows a deals home screen whose deals come from a JSON web service and are split into pages of
 * four, one page per ViewPager page, each page a one-column grid. getFilteredDeals parses the
 * response into all_deals and nearby_deals, then setData works out the page count and
 * initialize_pager slices deals_to_display into deals_arr for MyPagerAdapter and DealsAdapter to
 * read. The nearby toggle, the range dialog, category and sub-category taps and the search box
 * each replace those lists or the flag that picks between them, then call setData again. Favourite
 * deal ids persist in shared preferences as one '#'-joined string that load_fav_deals reads into
 * fav_deals.
 */
package com.lorrivex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorrivex.utils.CustomViewPager;
import com.lorrivex.utils.Deals;
import com.lorrivex.utils.FixedSpeedScroller;
import com.lorrivex.utils.Preference;
import com.lorrivex.utils.URL;
import com.jalsavex.home.BaseActivity;
import com.jalsavex.home.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeManager {
	/**
	 * Same object as context; the constructor casts it, so the context passed in must be a
	 * DealsHome.
	 */
	DealsHome activity;  
	Context context;  
	AQuery aq;

	/**
	 * Deals from the latest service answer or search result; the list setData shows when nearby is
	 * false.
	 */
	ArrayList<Deals> all_deals;
	/**
	 * Subset of all_deals picked by DealsService.getNearbyDeals with the stored range; shown when
	 * nearby is true.
	 */
	ArrayList<Deals> nearby_deals;
	/**
	 * Deal ids marked as favourite, refilled by load_fav_deals; DealsAdapter checks it before
	 * offering to add one.
	 */
	ArrayList<String> fav_deals = new ArrayList<String>();
	/**
	 * Flipped by the image1 button; setData reads it to choose between nearby_deals and all_deals.
	 */
	boolean nearby = false;
	
	GridView deals_gridview; 
	/**
	 * One row per pager page, each holding that page's deals; rebuilt by initialize_pager on every
	 * setData.
	 */
	Deals[][] deals_arr;
	/**
	 * pages is the ceiling of total_items / items_per_page, computed in setData; currentpage is
	 * only read when the pager is rebuilt.
	 */
	int pages=0, items_per_page=4,total_items=0,currentpage=0;
	HashSet hash = new HashSet();

	CustomViewPager deals_pager;
	/**
	 * deals_to_display is the list currently paged. back_up_deals holds the first answer from the
	 * service and feeds both the search keywords and every search, so searches never narrow an
	 * earlier result.
	 */
	ArrayList<Deals> deals_to_display, back_up_deals;
	
	/**
	 * Serves one inflated deals_grid view per page; the page views themselves are the keys
	 * ViewPager tracks.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public float getPageWidth(int position){
			// Each page fills the full pager width, so one page of deals is visible at a time.
			return 1.0f;
		}

		@Override
		public int getCount() {
			// Read from the outer field, so the count only changes when setData recomputes pages
			// and a new adapter is set.
			return pages;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// Uses the older View-based PagerAdapter callbacks, where collection is the ViewPager
			// itself.
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view=inflater.inflate(R.layout.deals_grid, null);
			// Fills the grid from deals_arr[position] and adds the view to the pager before it is
			// returned.
			getDealsData(position,collection,view);
			return view;
		}

		/**
		 * Removes the page view that instantiateItem added, so pages scrolled out of range are
		 * released.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View collection) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check works because instantiateItem returns the page view itself as the
			// key.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; a recreated pager starts from whatever setCurrentItem sets.
			return null;
		}

		@Override
		public void startUpdate(View collection) {}
		
	}
	
	/**
	 * Sets up the screen's listeners and starts the first load; the deals themselves arrive later
	 * through getFilteredDeals.
	 */
	public void initialize() {
		// Favourites are loaded first so fav_deals is ready before any deal row checks it.
		load_fav_deals();

		final FrameLayout search_frame = (FrameLayout)activity.findViewById(R.id.search_frame);
		ImageView search_icon = (ImageView)activity.findViewById(R.id.search_icon);
		
		search_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap flips the search frame between GONE and VISIBLE; other visibility
				// states are left as they are.
				if (search_frame.getVisibility() == View.GONE) {
					search_frame.setVisibility(View.VISIBLE);
				} else if (search_frame.getVisibility() == View.VISIBLE) {
					search_frame.setVisibility(View.GONE);
				}
			}
		});

		initialize_logout();

		((ImageView)activity.findViewById(R.id.image1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Swaps the button image to match the new state and redraws the pager from the
				// other list, without any new request.
				if (nearby) {
					((ImageView)activity.findViewById(R.id.image1)).setBackgroundResource(R.drawable.nearby_button); 
					nearby = false;
				} else { 
					((ImageView)activity.findViewById(R.id.image1)).setBackgroundResource(R.drawable.nearby_button_pressed);
					nearby = true; 
				}
				setData();
			}
		});

		((TextView)activity.findViewById(R.id.set_range)).setVisibility(View.VISIBLE);
		((ImageView)activity.findViewById(R.id.deals_home)).setVisibility(View.GONE);
		((TextView)activity.findViewById(R.id.set_range)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Built afresh on each tap, so every listener below closes over this dialog and
				// its seek bar.
				final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

				Window window = dialog.getWindow();
				window.setGravity(Gravity.CENTER);
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

				dialog.setTitle(null);
				dialog.setContentView(R.layout.range_dialog);

				final SeekBar range_bar = (SeekBar)dialog.findViewById(R.id.seekBar1);
				// Range runs 0 to 5, but the change listener pushes 0 back to 1, so the usable
				// values are 1 to 5.
				range_bar.setMax(5);

				// Starts at the saved range, or 1 if none has been saved, and highlights the
				// matching km label; a stored 0 highlights none.
				range_bar.setProgress(activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE).getInt(Preference.Deals.RANGE, 1));
				int prog = range_bar.getProgress();
				if (prog == 1) { ((TextView)dialog.findViewById(R.id.km1)).setTextColor(Color.WHITE); 
				} else if (prog == 2) { ((TextView)dialog.findViewById(R.id.km2)).setTextColor(Color.WHITE); 
				} else if (prog == 3) { ((TextView)dialog.findViewById(R.id.km3)).setTextColor(Color.WHITE); 
				} else if (prog == 4) { ((TextView)dialog.findViewById(R.id.km4)).setTextColor(Color.WHITE); 
				} else if (prog == 5) { ((TextView)dialog.findViewById(R.id.km5)).setTextColor(Color.WHITE); }

				range_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {}
					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Setting the bar back to 1 fires this listener again with 1; this call
						// then carries on with progress already set to 1, so both passes paint the
						// same label.
						if (progress == 0) { progress = 1; range_bar.setProgress(1); }
						((TextView)dialog.findViewById(R.id.range)).setText("Distance under : "+progress+" KM.");
						
						((TextView)dialog.findViewById(R.id.km0)).setTextColor(Color.BLACK);
						((TextView)dialog.findViewById(R.id.km1)).setTextColor(Color.BLACK);
						((TextView)dialog.findViewById(R.id.km2)).setTextColor(Color.BLACK);
						((TextView)dialog.findViewById(R.id.km3)).setTextColor(Color.BLACK);
						((TextView)dialog.findViewById(R.id.km4)).setTextColor(Color.BLACK);
						((TextView)dialog.findViewById(R.id.km5)).setTextColor(Color.BLACK);
						
						if (progress == 1) { ((TextView)dialog.findViewById(R.id.km1)).setTextColor(Color.WHITE); 
						} else if (progress == 2) { ((TextView)dialog.findViewById(R.id.km2)).setTextColor(Color.WHITE); 
						} else if (progress == 3) { ((TextView)dialog.findViewById(R.id.km3)).setTextColor(Color.WHITE); 
						} else if (progress == 4) { ((TextView)dialog.findViewById(R.id.km4)).setTextColor(Color.WHITE); 
						} else if (progress == 5) { ((TextView)dialog.findViewById(R.id.km5)).setTextColor(Color.WHITE); }
					}
				});

				((ImageView)dialog.findViewById(R.id.ok_image)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// commit writes the range synchronously, so the later getNearbyDeals calls
						// in find_search and getFilteredDeals read the new value.
						activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE).edit().putInt(Preference.Deals.RANGE, range_bar.getProgress()).commit();
						// Filters the current all_deals, which may already be a category or search
						// result, not the full list.
						nearby_deals = DealsService.getNearbyDeals(all_deals, range_bar.getProgress());
						setData();

						dialog.cancel();
					}
				});

				((ImageView)dialog.findViewById(R.id.cancel_image)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				dialog.show();
			}
		});

		// Every deal: the filter without a category. The pages exist by now to show them.
		getFilteredDeals(URL.DealersService.getFilteredDeals);
	}
	
	/**
	 * Picks the active list and pages it; for example 10 deals with 4 per page gives 10/4 = 2 plus
	 * one for the remainder of 2, so 3 pages.
	 */
	public void setData() {
		deals_to_display = nearby ? nearby_deals : all_deals;
		this.total_items = deals_to_display.size();
		// Integer division rounds down; the remainder check below adds the partial last page.
		this.pages=total_items/items_per_page;
		if(total_items % items_per_page >0) this.pages++;
		((ProgressBar)activity.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
		// The coming-soon text depends on all_deals even when nearby mode is showing, so an empty
		// nearby list alone does not show it.
		if(all_deals.size()==0) {
			((TextView)activity.findViewById(R.id.coming_soon)).setVisibility(View.VISIBLE);
		} else {
			((TextView)activity.findViewById(R.id.coming_soon)).setVisibility(View.GONE);
		}
		this.initialize_pager();
	}
	

	/**
	 * Search state: the three sets hold distinct categories, sub-categories and dealer names from
	 * back_up_deals, and search_keywords joins them for the suggestions.
	 */
	AutoCompleteTextView search_box;
	String[] search_keywords;
	Set<String> cat_search_set, sub_cat_search_set, dealer_search_set;
	String search_type = "";

	/**
	 * Throws ClassCastException unless context is a DealsHome; the sub-category lists built here
	 * are what cats_clicked shows.
	 */
	public HomeManager(Context context) {
		this.context = context;
		this.activity = (DealsHome)context;
		aq = new AQuery(activity);

		shopping_sub_cats = new ArrayList<String>();
		dining_sub_cats = new ArrayList<String>();

		shopping_sub_cats.add("Garments"); 
		shopping_sub_cats.add("Cosmetics"); 
		shopping_sub_cats.add("HomeDecor"); 
		shopping_sub_cats.add("Jewellery"); 
		shopping_sub_cats.add("Shoes"); 
		shopping_sub_cats.add("Electronics"); 
		shopping_sub_cats.add("Confectionary");
		
		dining_sub_cats.add("Restaurants"); 
		dining_sub_cats.add("Fast Foods"); 
		dining_sub_cats.add("Bars");
	}

	/**
	 * Runs once, when the first service answer fills back_up_deals, so the suggestions reflect
	 * that first list only.
	 */
	public void initialize_search() {
		this.search_box = (AutoCompleteTextView)activity.findViewById(R.id.search);
		cat_search_set = new HashSet<String>();
		sub_cat_search_set = new HashSet<String>();
		dealer_search_set = new HashSet<String>();

		// HashSets drop duplicates inside each kind, but the same text can still appear once per
		// kind in search_keywords.
		for (Deals deal : back_up_deals) {
			cat_search_set.add(deal.getDeal_cat());
			sub_cat_search_set.add(deal.getDeal_sub_cat());
			dealer_search_set.add(deal.getDealer_name());
		}
		
		// Sized to the three set sizes added together, so the three copy loops below fill it
		// exactly.
		search_keywords = new String[cat_search_set.size() + sub_cat_search_set.size() + dealer_search_set.size()];
		int count = 0;
		for (String s : cat_search_set) search_keywords[count++] = s;
		for (String s : sub_cat_search_set) search_keywords[count++] = s;
		for (String s : dealer_search_set) search_keywords[count++] = s;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, search_keywords);
		this.search_box.setAdapter(adapter);
		// Suggestions appear after a single typed character.
		this.search_box.setThreshold(1);

		this.search_box.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before searching so the result pages are not covered.
				imm.hideSoftInputFromWindow(search_box.getWindowToken(), 0);
				find_search(parent.getItemAtPosition(pos).toString());
			}
		});

		this.search_box.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				String name = search_box.getText().toString();
				// Only the key-down of Enter or D-pad centre runs a search and consumes the event;
				// every other key passes through to the text box.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(search_box.getWindowToken(), 0);
							find_search(search_box.getText().toString());
							return true;
						default:
							break;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Matches the text against categories first, then sub-categories, then dealer names, and
	 * filters back_up_deals by exact, case-sensitive equality on that field.
	 */
	public void find_search(String text) {
		if (cat_search_set.contains(text)) { search_type = "category";
		} else if (sub_cat_search_set.contains(text)) { search_type = "sub_category";
		} else if (dealer_search_set.contains(text)) { search_type = "dealer"; }

		ArrayList<Deals> found_deals = new ArrayList<Deals>();

		for (Deals deal : back_up_deals) {
			if (search_type.equals("category")) {
				if (deal.getDeal_cat().equals(text)) { found_deals.add(deal); }
			} else if (search_type.equals("sub_category")) {
				if (deal.getDeal_sub_cat().equals(text)) { found_deals.add(deal); }
			} else if (search_type.equals("dealer")) {
				if (deal.getDealer_name().equals(text)) { found_deals.add(deal); }
			}
		}

		// all_deals and the nearby list are replaced. back_up_deals keeps the full list for the
		// next search.
		all_deals = found_deals;
		// Range falls back to 1 when none has been saved, as in the range dialog.
		nearby_deals = DealsService.getNearbyDeals(found_deals, activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE).getInt(Preference.Deals.RANGE, 1));
		this.setData();
	}
	
	/**
	 * Also wires the pager's scroller, so it must run before initialize_pager is first used, as
	 * initialize does.
	 */
	public void initialize_logout() {
		((ImageView)activity.findViewById(R.id.title_logo)).setVisibility(View.VISIBLE);
		((ImageView)activity.findViewById(R.id.title_logo)).setBackgroundResource(R.drawable.deals_header_logo);
		
		deals_pager = (CustomViewPager)activity.findViewById(R.id.deals_pager);
		
		// Swap the pager's scroller for one with a fixed, slower scroll duration
		try {
		    // mScroller is a private field of ViewPager, reached by reflection; any of the caught
		    // failures leaves the default scroller in place.
		    Field mScroller = ViewPager.class.getDeclaredField("mScroller");
		    mScroller.setAccessible(true);
		    FixedSpeedScroller scroller = new FixedSpeedScroller(deals_pager.getContext(), 2000);
		    mScroller.set(deals_pager, scroller);
		   
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {}
		
		// The logout icon shows only when BaseActivity.regNumber is set.
		if (BaseActivity.regNumber == null) {
			((ImageView)activity.findViewById(R.id.logout)).setVisibility(View.GONE);
		} else {
			((ImageView)activity.findViewById(R.id.logout)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Needs pages and total_items from setData; for 10 deals it builds rows of 4, 4 and 2.
	 */
	public void initialize_pager() {
		deals_arr = new Deals[pages][];

		// Runs one step past the full pages; that extra index gets a short row only when there is
		// a remainder, so for 8 deals index 2 is skipped and deals_arr keeps its 2 rows.
		for(int i=0;i<=total_items/items_per_page;i++) {
			if(i<total_items/items_per_page) {
				deals_arr[i] = new Deals[items_per_page];
			} else if(i==(total_items/items_per_page)&&total_items%items_per_page!=0) {
				deals_arr[i] = new Deals[total_items%items_per_page];
			}
		}
		
		System.out.println("apps length " + deals_arr.length);
		// x walks deals_to_display in order, so page i holds deals 4i to 4i+3.
		for (int i = 0, x = 0; i < deals_arr.length; i++) {
			for (int j=0;j<deals_arr[i].length;j++) {
				System.out.print(" @ ");
				deals_arr[i][j] = deals_to_display.get(x++);
			}
			System.out.println();
		}
		
		// A new adapter each time makes the pager drop its old pages and ask again for getCount
		// and each page.
		deals_pager.setAdapter(new MyPagerAdapter());
		deals_pager.setCurrentItem(currentpage);

		deals_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			public void onPageScrollStateChanged(int state) {}
		    public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}
		    public void onPageSelected(int pos) {}
		});
		
		// Asks the parents not to take over the touch, so swipes stay with the pager; returning
		// false leaves the event for the pager's own handling.
		deals_pager.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
	}

	/**
	 * The page view is inserted at index 0 of the pager; position selects the deals_arr row it
	 * shows.
	 */
	public void getDealsData(int position, View collection, View view) {
		this.initialize_grid(position, view);
		((ViewPager) collection).addView(view, 0);
	}

	/**
	 * Builds the one-column grid for one page; the item click listener does nothing, since each
	 * row sets its own click listener in DealsAdapter.
	 */
	public void initialize_grid(int pos, View view) {
		deals_gridview = (GridView)view.findViewById(R.id.deals_gridview);
		deals_gridview.setNumColumns(1);
		deals_gridview.setAdapter(new DealsAdapter(deals_arr[pos]));
		deals_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {@Override public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {}});
	}
	
	// -------------------------- Categories ---------------------------------

	ArrayList<String> sub_cats;
	ArrayList<String> shopping_sub_cats;
	ArrayList<String> dining_sub_cats;
	
	String category, sub_category;
	
	/**
	 * Only image2 and image3 set a category; other ids keep the previous category and sub-category
	 * list.
	 */
	public void cats_clicked(View v) {
		switch (v.getId()) {
			case R.id.image2: category = "Dining"; sub_cats = dining_sub_cats; break;
			case R.id.image3: category = "Shopping"; sub_cats = shopping_sub_cats; break;
		}

		((LinearLayout)activity.findViewById(R.id.sub_cat_linear)).removeAllViews();
	
		disable_other_cats(v.getId());
		show_sub_categories();
		// The category name is appended as is to the query string.
		getFilteredDeals(URL.DealersService.getCategoryDeals+"?cat="+category);
	}
	
	/**
	 * Parallel arrays: index i of the ids, the plain images and the pressed images must refer to
	 * the same category button.
	 */
	int[] cat_image_ids = {R.id.image2,R.id.image3,R.id.image4,R.id.image5,R.id.image6,R.id.image7,R.id.image8};

	int[] cat_image_simple = {
		R.drawable.restaurent_button, R.drawable.malls_button, R.drawable.electronic_button, R.drawable.apparel_button, 
		R.drawable.home_decor_button, R.drawable.footwear_button, R.drawable.grocery_button
	};
	
	int[] cat_image_pressed = {
		R.drawable.restaurent_button_pressed, R.drawable.malls_button_pressed, R.drawable.electronic_button_pressed, 
		R.drawable.apparel_button_pressed, R.drawable.home_decor_button_pressed, R.drawable.footwear_button_pressed, 
		R.drawable.grocery_button_pressed
	};

	/**
	 * Gives the tapped button its pressed image and every other button its plain image; an id not
	 * in the list leaves all plain.
	 */
	public void disable_other_cats(int id) {
		for (int i = 0; i < cat_image_ids.length; i++) {
			if (id == cat_image_ids[i]) {
				((ImageView)activity.findViewById(cat_image_ids[i])).setBackgroundResource(cat_image_pressed[i]);
			} else {
				((ImageView)activity.findViewById(cat_image_ids[i])).setBackgroundResource(cat_image_simple[i]);
			}
		}
	}
	
	/**
	 * Adds one tab per sub-category; each tab is a vertical layout with the label at child 0 and
	 * an underline at child 1, which the click loop relies on.
	 */
	public void show_sub_categories() {
		final LinearLayout category_linear = (LinearLayout)activity.findViewById(R.id.sub_cat_linear);
	
		if (sub_cats != null) {
			for (final String sub_cat : sub_cats) {
				LinearLayout lin = new LinearLayout(context);
				lin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				lin.setOrientation(LinearLayout.VERTICAL);

				final TextView tv = new TextView(context);
				tv.setTextColor(Color.parseColor("#0064ae")); 
				tv.setTypeface(null, Typeface.BOLD);
				tv.setTextSize(16);
				tv.setGravity(Gravity.CENTER);
				tv.setPadding(15, 8, 15, 8);
				// The label is shown upper-case with " AND " turned into " & ", while the tag
				// keeps the raw name used in the request and in matching.
				tv.setText(sub_cat.toUpperCase().replaceAll(" AND ", " & "));
				
				tv.setTag(sub_cat);

				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						tv.setTextColor(Color.WHITE); 

						// Walks every tab and matches by tag: the tapped one gets white text and a
						// visible underline, the rest revert to blue with a hidden underline.
						for(int i=0;i<category_linear.getChildCount();i++) {
							View vv = category_linear.getChildAt(i);

							if((vv.getTag()!=null)&&vv.getTag().toString().equals(sub_cat)) {
								TextView text = (TextView)((LinearLayout)vv).getChildAt(0);
								text.setTextColor(Color.WHITE);
								View line = ((LinearLayout)vv).getChildAt(1);
								line.setVisibility(View.VISIBLE);
							} else if((vv.getTag()!=null)&& (!vv.getTag().toString().equals(sub_cat))) {
								TextView text = (TextView)((LinearLayout)vv).getChildAt(0);
								text.setTextColor(Color.parseColor("#0064ae"));
								((LinearLayout)vv).getChildAt(1).setVisibility(View.INVISIBLE);
							}
						}
						
						// Requests deals for the current category plus this sub-category; the
						// pages are cleared and the spinner shown until setData hides it.
						getFilteredDeals(URL.DealersService.getFilteredDeals + "?cat="+category+"&sub_cat="+sub_cat);
						deals_pager.removeAllViews();
						((ProgressBar)activity.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
					}
				});
				
				// Underline is 5 pixels high and hidden until its tab is tapped.
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
				params1.gravity = Gravity.BOTTOM;
				View v = new View(context);
				v.setLayoutParams(params1);
				v.setTag(sub_cat);
				v.setBackgroundColor(Color.parseColor("#008bbf"));
				v.setVisibility(View.INVISIBLE);
				
				lin.addView(tv,0);
				lin.addView(v,1);
				lin.setTag(sub_cat);

				ImageView im = new ImageView(context);
				im.setBackgroundResource(R.drawable.ver_line2);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				im.setLayoutParams(params);
				
				((LinearLayout)activity.findViewById(R.id.sub_cat_linear)).addView(lin);
			}
		}
	}

	/**
	 * Sends an asynchronous GET through AQuery; the callback rebuilds all_deals and nearby_deals
	 * and repaints through setData.
	 */
	public void getFilteredDeals(String url) {
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ArrayList<Deals> filtered_deals = new ArrayList<Deals>();
				try {
					// With no JSON answer nothing is changed.
					if (json != null) {
						JSONArray jsonArray = json.getJSONArray("dealers");
						for(int i=0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							// get throws JSONException on a missing key, which ends parsing of the
							// whole answer and drops every deal read so far.
							String dealer_id = jsonObject.get("DEALER_ID").toString();
							String deal_id = jsonObject.get("DEAL_ID").toString();
							String dealer_name = jsonObject.get("DEALER_NAME").toString();
							String dealer_address = jsonObject.get("DEALER_ADDRESS").toString();
							String deal_cat = jsonObject.get("DEAL_CATEGORY").toString();
							String deal_sub_cat = jsonObject.get("DEAL_SUB_CATEGORY").toString();
							String deal_closed = jsonObject.get("DEAL_CLOSED").toString();
							String deal_desc = "";
							// Only DEAL_DESC is optional; without it the description stays empty.
							try {
								deal_desc = jsonObject.get("DEAL_DESC").toString();
							} catch (Exception exc) {}

							String loc_latitude = jsonObject.get("LOC_LATITUDE").toString();
							String loc_longitude = jsonObject.get("LOC_LONGITUDE").toString();
							Deals deal = new Deals(dealer_id, deal_id, dealer_name, dealer_address, deal_cat, deal_sub_cat, deal_desc, deal_closed);

							deal.setLoc_latitude(loc_latitude);
							deal.setLoc_longitude(loc_longitude);
							filtered_deals.add(deal);
						}

						// Applied to every parsed deal before any of them is stored or filtered by
						// range.
						DealsService.setLocationOnDeals(filtered_deals);
						all_deals = filtered_deals;
						// The first answer holds every deal: it is kept for searching.
						if (back_up_deals == null) { back_up_deals = filtered_deals; initialize_search(); }
						// Range defaults to 1 when nothing is saved.
						nearby_deals = DealsService.getNearbyDeals(filtered_deals, activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE).getInt(Preference.Deals.RANGE, 1));
						setData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("error", e.toString());
					// nothing new to show: the spinner stops
					((ProgressBar)activity.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Shows one page's deals, one row each, from the array given to the constructor.
	 */
	public class DealsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return deals_per_page.length;
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; rows read deals_per_page directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		Deals[] deals_per_page;          
		public DealsAdapter(Deals[] deals) {
				this.deals_per_page = deals;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when the grid offers one and inflates deals_view otherwise.
			if (v == null) {
				LayoutInflater li = activity.getLayoutInflater();
				v = li.inflate(R.layout.deals_view, null);
			}
			
			try {
				final ImageView image = (ImageView)v.findViewById(R.id.image);
				final TextView dealer = (TextView)v.findViewById(R.id.dealer);
				final TextView deal = (TextView)v.findViewById(R.id.deal);
				final TextView distance = (TextView)(v.findViewById(R.id.distance));
				final TextView deal_closed = (TextView)(v.findViewById(R.id.deal_closed));
				// Any exception while filling the row is swallowed, leaving the row as it stands.
				dealer.setText(deals_per_page[position].getDealer_name());
				deal.setText(deals_per_page[position].getDeal_desc());
				deal_closed.setText("Deal closing on : "+deals_per_page[position].getDeal_closed());

				// distance in metres, truncated to one decimal of a kilometre
				int dist = (int)(deals_per_page[position].getDistance()/100.0);
				// For example getDistance() 2345 gives 23.45, cast to 23, then 2.3, shown as "2.3
				// KM".
				float dist_km = dist/10f;

				distance.setText(""+dist_km+" KM");

				// Thumbnail URL is the base plus the dealer id, loaded with memory and file
				// caching on and a target width of 80.
				aq.id(image).image(URL.DealersService.getDealerThumbnail+deals_per_page[position].getDealer_id(), true, true, 80, 0, null, -1, 1.0f);
				
				final ImageView favourite = (ImageView)v.findViewById(R.id.favourite);
				// The tag carries the deal id that fav_deals is compared against.
				favourite.setTag(deals_per_page[position].getDeal_id());
				
				// A click handler is attached only when this deal is not already a favourite at
				// bind time.
				if (!fav_deals.contains(favourite.getTag())) {
					favourite.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							DialogInterface.OnClickListener click_handler = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											SharedPreferences pref = activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE);
											SharedPreferences.Editor editor = pref.edit();
											String fav_ids = pref.getString(Preference.Deals.FAV_DEALS, "");
								
											// Ids are joined with '#', so "" becomes "12" and then
											// "12#40".
											if(fav_ids.equals("")) fav_ids+=deals_per_page[position].getDeal_id();
											else fav_ids+="#"+deals_per_page[position].getDeal_id();

											editor.putString(Preference.Deals.FAV_DEALS, fav_ids);
											// Also saves the deal's toString under FAV_DEALS plus
											// its id.
											editor.putString(Preference.Deals.FAV_DEALS+deals_per_page[position].getDeal_id(), deals_per_page[position].toString());
											editor.commit();
											
											// Reloads fav_deals from the saved string so later
											// checks see the new id.
											load_fav_deals();

											fav_ids = pref.getString(Preference.Deals.FAV_DEALS, "");
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											break;
									}
								}
							};

							if (!fav_deals.contains(favourite.getTag())) {
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setMessage("Add to favourite..?").setPositiveButton("Yes", click_handler).setNegativeButton("No", click_handler).show();
							} else {
								Toast.makeText(activity, "Deals already saved in favourite", 1000).show();
							}
						}
					});
				}
				
				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Passes the deal to the activity, then clicks the deal_detail_linear view
						// so that view's own click handler takes over.
						activity.deal_detail = deals_per_page[position];
						((LinearLayout) activity.findViewById(R.id.deal_detail_linear)).performClick();
					}
				});
		
			} catch (Exception e) {}
			return v;
		}
	}

	/**
	 * Rebuilds fav_deals from the '#'-joined string; clearing first avoids duplicates on repeated
	 * calls.
	 */
	public void load_fav_deals() {
		fav_deals.clear();
		SharedPreferences pref = activity.getSharedPreferences(Preference.DEALS_PREF, Context.MODE_PRIVATE);
		String fav = pref.getString(Preference.Deals.FAV_DEALS, "");

		// Without this check, splitting an empty string would add one blank id.
		if (!fav.equals("")) {
			for(String s : fav.split("#")) fav_deals.add(s);
		}
	}
}
