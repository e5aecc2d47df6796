/*
 * Lays out tabs in a horizontal strip and swaps fragments through onTabSelected when one is
 * chosen. selectedTab starts at -1, which lets the first addTab select tab 0 and stops repeated
 * taps from committing again.
 */
package com.galrelin.common.ui.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.R;

/**
 * Activity with a row of tabs above R.id.content. Selecting a tab hands a fragment transaction to
 * onTabSelected and commits it; the first tab added is selected at once.
 */
public abstract class TabbedActivity extends BaseActivity {

	private LinearLayout tabStrip;
	private int selectedTab = -1;

	protected abstract void onTabSelected(int position, FragmentTransaction transaction);

	public void addTab(int titleRes, int iconRes) {
		// tabStrip must already be set by onCreate. The child count before adding is this tab's
		// index, which its click listener captures.
		final int position = tabStrip.getChildCount();
		TextView tab = (TextView) getLayoutInflater().inflate(R.layout.ui_tab, tabStrip, false);
		tab.setText(titleRes);
		tab.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(position);
			}
		});
		tabStrip.addView(tab);

		if (position == 0) {
			selectTab(0);
		}
	}

	public void selectTab(int position) {
		// Out-of-range positions and the tab already shown are ignored.
		if (position == selectedTab || position < 0 || position >= tabStrip.getChildCount()) {
			return;
		}
		selectedTab = position;
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			// Exactly one tab is activated at a time.
			tabStrip.getChildAt(i).setActivated(i == position);
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		onTabSelected(position, transaction);
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_activity_tabbed);
		tabStrip = (LinearLayout) findViewById(R.id.ui_tabs);
	}
}
