/*
 * Inflates the categories layout for page 1 and the deals layout for any other value, unattached,
 * since the pager adds the returned view to the container itself.
 */
package com.lorrivex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsavex.home.R;

/**
 * A page of the deals pager: "current_page" 1 is the categories, 2 the deals.
 */
public class MyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int page = getArguments().getInt("current_page");
		return inflater.inflate(page == 1 ? R.layout.category_fragment_layout : R.layout.myfragment_layout, container, false);
	}
}
