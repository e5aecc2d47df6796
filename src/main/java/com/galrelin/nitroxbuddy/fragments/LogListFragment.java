/*
 * Shows the log list. On each resume it loads all logs from LogManager and records each log's
 * position in that full array by id. It then narrows the array with the filters from
 * AppPreferences.getLogFilter and sorts it by that query's sort field and order. The result goes
 * to a LogListAdapter. A click maps the row back through the id map to the log's index in the full
 * array, and sends that index to LogViewActivity. onCreateView only builds the layout and the
 * promo link, so logs and logIndexByKey exist only after onResume has run.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.util.Clock;
import com.galrelin.common.util.StringUtils;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.LogViewActivity;
import com.galrelin.nitroxbuddy.ui.LogListAdapter;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.LogQuery;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogListFragment extends ListFragment {

	/**
	 * Holds the filtered, sorted logs in display order, so a list position indexes it directly.
	 */
	private NitroxBuddyLog[] logs;
	/**
	 * Maps a log id to its index in the unfiltered array from getAllLogs, which can differ from
	 * its position in logs.
	 */
	private Map<String, Integer> logIndexByKey;

	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_log_list, container, false);

		TextView toStoreLink = (TextView) rootView.findViewById(R.id.lbl_promo_store_link);
		// Builds an anchor from two string resources so the label renders as a link.
		toStoreLink.setText(Html.fromHtml("<a href=\""+getString(R.string.lbl_promo_store_link_url)+"\">"+getString(R.string.lbl_promo_store_link_text)+"</a>"));

		// The same view is fetched again; LinkMovementMethod is what makes the anchor respond to
		// taps.
		toStoreLink = (TextView) rootView.findViewById(R.id.lbl_promo_store_link);
		toStoreLink.setMovementMethod(LinkMovementMethod.getInstance());

		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(getActivity(), LogViewActivity.class);
		// Sends the full-array index, not the list position: if sorting puts the log stored at
		// index 3 first, a click on position 0 sends 3.
		intent.putExtra("com.galrelin.nitroxbuddy.activities.LOG_INDEX", logIndexByKey.get(logs[position].getId()));
		startActivity(intent);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Final because the anonymous comparator below reads its sort field and order.
		final LogQuery query = AppPreferences.getLogFilter(getActivity());
		logs = LogManager.getInstance().getAllLogs();

		// Rebuilt from the unfiltered array on every resume, before filtering replaces logs; a
		// duplicate id keeps the later index.
		logIndexByKey = new HashMap<String, Integer>();
		for (int i = 0; i < logs.length; i++) {
			logIndexByKey.put(logs[i].getId(), i);
		}

		// With no filters the full array is only sorted.
		if (query.getFilters() != null && query.getFilters().length > 0) {
			List<NitroxBuddyLog> filtered = new ArrayList<NitroxBuddyLog>();
			for (int i = 0; i < logs.length; i++) {
				// Every filter must pass; once a filter clears the flag, later filters cannot set
				// it back.
				boolean satisfiesFilters = true;
				NitroxBuddyLog log = logs[i];
				for (Pair<LogQuery.FilterField, String> f : query.getFilters()) {
					switch (f.first) {
						case CustomerName:
							// Case-insensitive substring match, so a filter value "ann" keeps a
							// customer named "Joanna".
							if (!log.getCustomerFullName().toLowerCase().contains(f.second.toLowerCase())) {
								satisfiesFilters = false;
							}
							break;

						case OperatorName:
							// A log with no operator fails any operator filter.
							if (StringUtils.isNullOrEmpty(log.getOperator())
									|| !log.getOperator().toLowerCase().contains(f.second.toLowerCase())) {
								satisfiesFilters = false;
							}
							break;

						case LogType:
							// Values other than "analysis" and "calibration", such as "all", keep
							// every log.
							if (f.second.equals("analysis")) {
								if (log.getMeasureType() != NitroxBuddyLog.MeasureType.Analysis) {
									satisfiesFilters = false;
								}
							} else if (f.second.equals("calibration")) {
								if (log.getMeasureType() != NitroxBuddyLog.MeasureType.Calibration) {
									satisfiesFilters = false;
								}
							}
							break;

						case DateStart:
							try {
								// Logs dated before the parsed filter date are dropped; a
								// ParseException leaves the flag alone, so an unparsable date
								// filters nothing.
								Clock filterClock = (new Clock(f.second, "yyyy-MM-dd"));
								if (log.getDate().compareTo(filterClock) < 0) {
									satisfiesFilters = false;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
							break;
						// Keeps logs dated on or before the filter date, up to the end of that day. An
						// unparsable date is ignored.
						case DateEnd:
							try {
								// Appending the last millisecond of the day lets a log at 18:30 on
								// the end date compare below the limit and stay.
								Clock filterClock = (new Clock(f.second + " 23:59:59.999", "yyyy-MM-dd HH:mm:ss.SSS"));
								if (log.getDate().compareTo(filterClock) > 0) {
									satisfiesFilters = false;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
					}
				}

				if (satisfiesFilters) {
					filtered.add(log);
				}
			}

			// Replaces logs with an exactly sized copy of the kept entries.
			logs = new NitroxBuddyLog[filtered.size()];
			filtered.toArray(logs);
		}

		// Sorts after filtering and in place, so logs ends in display order.
		Arrays.sort(logs, new Comparator() {
			public int compareLogs(NitroxBuddyLog log1, NitroxBuddyLog log2) {
				// Swap operands for descending order
				if (query.sortOrder != LogQuery.SortOrder.Ascending) {
					NitroxBuddyLog temp = log1;
					log1 = log2;
					log2 = temp;
				}

				// A sort field with no case falls through default into Date, so the date is the
				// fallback key.
				switch (query.sortField) {
					case Title:
						return log1.getTitle().compareTo(log2.getTitle());

					case Operator:
						// A null operator compares as an empty string, so in ascending order logs
						// without an operator come first.
						return (log1.getOperator() == null ? "" : log1.getOperator()).compareTo(log2.getOperator() == null ? "" : log2.getOperator());

					case Customer:
						return log1.getCustomerSortName().compareTo(log2.getCustomerSortName());

					default:
					case Date:
						return log1.getDate().compareTo(log2.getDate());
				}
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				// The raw Comparator casts both arguments to NitroxBuddyLog and delegates to
				// compareLogs.
				return compareLogs((NitroxBuddyLog) lhs, (NitroxBuddyLog) rhs);
			}
		});

		// Arrays.asList gives a fixed-size list over logs, in the sorted order.
		setListAdapter(new LogListAdapter(getActivity(), R.layout.list_log, Arrays.asList(logs)));
	}
}
