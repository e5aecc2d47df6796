/*
 * Shows a promotional layout whose single button opens a fixed store page through
 * ActivityHelper.openUrl.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrelin.common.util.ActivityHelper;
import com.galrelin.nitroxbuddy.R;

public class CooTwoPromoFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_cootwo_promo, container, false);

		view.findViewById(R.id.btn_go_to_store).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Uses getActivity() at click time, so the click needs the fragment to still be
				// attached.
				ActivityHelper.openUrl(getActivity(), "https://www.store.example/analyzers");
			}

		});

		return view;
		
	}

}
