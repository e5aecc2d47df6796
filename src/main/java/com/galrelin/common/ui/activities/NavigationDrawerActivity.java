/*
 * Builds a drawer menu from rows that subclasses add and turns a tap into a fragment change. items
 * is the one list that the adapter draws and the click listener counts; a row with title 0 is a
 * thin separator that cannot be selected. On a tap, the row index becomes the number of real items
 * before it. That number is stored in selectedPosition, which is saved and restored across
 * restarts, and is passed with a new transaction to onNavigationItemSelected. The listener then
 * commits the transaction and closes the drawer. ActionBarDrawerToggle receives lifecycle,
 * configuration and home-button events so the action bar icon follows the drawer.
 */
package com.galrelin.common.ui.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with a navigation drawer. Items are numbered in the order they are added; separators
 * take no number. Picking an item hands a fragment transaction on R.id.content to
 * onNavigationItemSelected and commits it.
 */
public abstract class NavigationDrawerActivity extends BaseActivity {

	private static final String STATE_SELECTED = "navigation_selected_position";

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	// {title, icon} per drawer row; a title of 0 marks a separator
	private final List<int[]> items = new ArrayList<int[]>();
	private int selectedPosition;

	protected abstract void onNavigationItemSelected(int position, FragmentTransaction transaction);

	/**
	 * The adapter is created together with the object, so this works before or after onCreate;
	 * notifyDataSetChanged makes an attached list redraw.
	 */
	public void addNavigationItem(int titleRes, int iconRes) {
		items.add(new int[] { titleRes, iconRes });
		adapter.notifyDataSetChanged();
	}

	public void addNavigationSeparator() {
		items.add(new int[] { 0, 0 });
		adapter.notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Does nothing when no view has focus, since there is then no window token to pass.
	 */
	public void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types, rows (0) and separators (1), so ListView only hands
			// getView a recycled convertView of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int index) {
			return items.get(index)[0] == 0 ? 1 : 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each row, which keeps separators
			// from being clicked or highlighted.
			return false;
		}

		@Override
		public boolean isEnabled(int index) {
			return items.get(index)[0] != 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			int[] item = items.get(index);
			if (item[0] == 0) {
				View separator = convertView;
				if (separator == null) {
					separator = new View(parent.getContext());
					separator.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							(int) getResources().getDisplayMetrics().density));
					separator.setBackgroundColor(0x1F000000);
				}
				return separator;
			}
			TextView row = (TextView) (convertView != null ? convertView :
					getLayoutInflater().inflate(R.layout.ui_list_item_navigation, parent, false));
			row.setText(item[0]);
			row.setCompoundDrawablesWithIntrinsicBounds(item[1], 0, 0, 0);
			return row;
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			// Counts the non-separator rows before the tapped one: with rows [A, separator, B, C],
			// tapping C (index 3) gives position 2.
			int position = 0;
			for (int i = 0; i < index; i++) {
				if (items.get(i)[0] != 0) {
					position++;
				}
			}
			selectedPosition = position;
			drawerList.setItemChecked(index, true);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			onNavigationItemSelected(position, transaction);
			// Committed here, after the subclass has added its fragment operations to the
			// transaction.
			transaction.commit();
			drawerLayout.closeDrawer(drawerList);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_activity_navigation_drawer);

		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt(STATE_SELECTED);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.ui_drawer_layout);
		drawerList = (ListView) findViewById(R.id.ui_drawer_list);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(itemClickListener);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.ui_drawer_open, R.string.ui_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the state is restored, so the toggle's icon matches whether the drawer is
		// open.
		drawerToggle.syncState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED, selectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button tap to open or close the drawer; other items go to the
		// superclass.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
