/*
 * Shows the about screen. It inflates the layout and makes one label a tappable link. The label's
 * text is an HTML anchor, and both its address and its visible text come from string resources.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.R;

public class AboutFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Below, the label gets anchor text from Html.fromHtml. It also gets LinkMovementMethod,
		// which makes a tap follow the link; without it the link would be styled but would not
		// respond.
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		((TextView)rootView.findViewById(R.id.lbl_promo_store_link)).setText(Html.fromHtml("<a href=\"" + getString(R.string.lbl_promo_store_link_url) + "\">" + getString(R.string.lbl_promo_store_link_text) + "</a>"));
		((TextView)rootView.findViewById(R.id.lbl_promo_store_link)).setMovementMethod(LinkMovementMethod.getInstance());
		return rootView;
	}

}
