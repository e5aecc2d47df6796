/*
 * Drives the log download screen for a connected device. Three buttons start a download of all
 * logs, of logs newer than the device's last log timestamp, or of logs between two picked dates;
 * the range button first reveals the date pickers and only starts on its second click.
 * startDownload creates the downloader, which reports the headers it finds to onLogsDownloaded.
 * That method either shows a checkable list to pick from or queues every entry. The queued entries
 * are fetched one at a time: each call to onLogDownloaded starts the next entry after a one-second
 * delay until the array is used up, and then stopDownload runs. While a log downloads, a poller on
 * the shared handler asks the downloader to check for a timeout every five seconds.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.adapters.CheckableLogAdapter;
import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.bluebuddy.codec.Triple;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.common.util.StringUtils;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.nitroxbuddy.device.CooTwoLogDownloader;
import com.galrelin.nitroxbuddy.device.values.CooTwoLogData;
import com.galrelin.nitroxbuddy.log.LogManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogDownloadFragment extends Fragment implements CooTwoCommunicationManager.DownloadListener,
CooTwoLogDownloader.Listener {

	protected int state;
	
	private View rootView;
	
	protected TextView logText;
	protected TextView totalText;
	protected TextView instructionsText;
	protected ProgressBar logProgress;
	protected ProgressBar totalProgress;
	protected Button downloadAllButton;
	protected Button downloadRangeButton;
	protected Button downloadNewButton;
	protected ListView logList;
	protected CheckBox checkAllBox;
	protected CheckableLogAdapter logAdapter;
	protected Button getLogButton;
	protected Button dateFromButton;
	protected Button dateToButton;
	protected View layoutDateFrom;
	protected View layoutDateTo;
	
	protected Handler handler;
	/**
	 * Static, so one downloader is shared by all instances of this fragment and outlives a detach
	 * while it is still downloading.
	 */
	protected static CooTwoLogDownloader downloader = null;
	/**
	 * True from startDownload until stopDownload; isDownloading reports it.
	 */
	protected boolean downloading;
	
	/**
	 * Null until the first range click fills both dates; the date picker listeners read them.
	 */
	protected Clock fromDate;
	protected Clock toDate;
	
	private CooTwoCommunicationManager communicationManager;
	
	/**
	 * Queue of entries to fetch one by one; logEntryIndex always points at the next entry to
	 * start, so it is one past the log in progress.
	 */
	protected DiveData [] logEntries;
	protected int logEntryCount;
	protected int logEntryIndex;
	/**
	 * Per-log progress: the expected sample count comes from the entry's header, and the index
	 * counts the samples received so far.
	 */
	protected int currentSampleCount;
	protected int currentSampleIndex;
	
	protected int downloadMode;				//1-Download All, 2-Download New, 3-Download Range
	
	protected View.OnClickListener settingsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final Intent settingsActivity = new Intent(getActivity(), SettingsActivity.class);
        	startActivity(settingsActivity);
		}
	};
	
	protected View.OnClickListener connectClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String deviceType = AppPreferences.getDeviceType(getActivity());
			BaseCommunicationManager manager = null;
			
        	// Either of the two listed device type strings selects the CooTwo manager; any other
        	// value, including null, selects the NitroxBuddy manager.
        	if (deviceType != null && (deviceType.equals("GalreLin-cootwo") ||
        			deviceType.equals("GalreLin-GasAnalyzer")))
        		manager = CooTwoCommunicationManager.getInstance();
        	else
        		manager = NitroxBuddyCommunicationManager.getInstance();
        	
			// Connects only when not already connected and a device address is stored; otherwise
			// the click does nothing.
			if (manager != null && !manager.isConnected()) {
				String deviceAddress = AppPreferences.getDeviceAddress(getActivity());
				
				if (!StringUtils.isNullOrEmpty(deviceAddress)) {
					manager.connect(deviceAddress);
				}
			}
		}
	};
	
	protected View.OnClickListener downloadAllClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// startDownload must come first because it replaces the static downloader with a new
			// instance, which the next call then uses.
			startDownload();
			downloader.startDownloadAll();
			downloadMode = 1;
		}
	};
	
	protected View.OnClickListener downloadNewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startDownload();
			// Only logs newer than the timestamp the communication manager reports for the last
			// log are requested.
			downloader.startDownloadSince(communicationManager.getLastLogTimestamp());
			downloadMode = 2;
		}
	};
	
	protected View.OnClickListener downloadRangeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The first click finds the download-all button still visible and only sets up the
			// range; startDownload hides that button, so the next click starts the download.
			if (downloadAllButton.getVisibility() == View.VISIBLE) {
				// The default range runs from midnight one month back to 23:59 today; seconds and
				// milliseconds keep their current values.
				toDate = new Clock();
				fromDate = new Clock();
				fromDate.add(Calendar.MONTH, -1);
				toDate.set(Calendar.HOUR_OF_DAY, 23);
				toDate.set(Calendar.MINUTE, 59);
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				
				downloadNewButton.setVisibility(View.GONE);
				downloadAllButton.setVisibility(View.GONE);
				layoutDateFrom.setVisibility(View.VISIBLE);
				layoutDateTo.setVisibility(View.VISIBLE);

				// Both buttons show their dates in the locale's long date style, the same format
				// the picker listeners use.
				SimpleDateFormat simpledateformat = Clock.adjustFormat((SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.LONG));
				dateFromButton.setText(simpledateformat.format(fromDate.getTime()));
				dateToButton.setText(simpledateformat.format(toDate.getTime()));
			}
			else {
				startDownload();
				downloader.startDownloadBetween(fromDate, toDate);
				downloadMode = 3;
				
				// The pickers are locked so the range cannot be changed once the download has
				// started.
				dateFromButton.setEnabled(false);
				dateToButton.setEnabled(false);
			}
		}
	};
	
	protected View.OnClickListener getLogClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the entries the user checked are queued, and the overall bar counts them.
			logEntries = logAdapter.getCheckedItems();
			logEntryCount = logEntries.length;
			
			logList.setVisibility(View.GONE);
			checkAllBox.setVisibility(View.GONE);
			getLogButton.setVisibility(View.GONE);
			
			logText.setVisibility(View.VISIBLE);
			totalText.setVisibility(View.VISIBLE);
			logProgress.setVisibility(View.VISIBLE);
			totalProgress.setVisibility(View.VISIBLE);
			totalProgress.setMax(logEntryCount);

			// Passing null reuses the per-log completion path to start the first checked log. With
			// nothing checked it goes straight to the completion branch, which ends the busy state.
			ActivityHelper.beginBusy(getActivity());
			onLogDownloaded(null);
		}
	};
	
	protected Runnable progressPoller = new Runnable() {
		
		@Override
		public void run() {
			// The poller reschedules itself only while the downloader is active, so it stops on
			// its own once the download ends or the downloader is cleared.
			if (downloader != null && downloader.isDownloading()) {
				downloader.checkTimeout();
				handler.postDelayed(this, 5000L);
			}
		}
	};
	
	/**
	 * Protected factory, so a subclass can supply its own downloader; it is bound to the CooTwo
	 * communication manager.
	 */
	protected CooTwoLogDownloader createDownloader() {
		return new CooTwoLogDownloader(communicationManager);
	}
	
	@Override
	public void onProgress(int logIndex, int headerCount, int logCount) {
		// When headerCount is 1, the overall bar becomes determinate and uses logCount as its
		// maximum.
		if (headerCount == 1) {
			logText.setVisibility(View.VISIBLE);
			logProgress.setVisibility(View.VISIBLE);
			totalProgress.setIndeterminate(false);
			totalProgress.setMax(logCount);
			logText.setText(R.string.lbl_progress_log_header);
			logProgress.setIndeterminate(true);
		}
		// The overall label gets logIndex, headerCount and logCount, and the bar is set to
		// headerCount; for example, the third header of ten puts the bar at 3 of 10.
		totalText.setText(String.format(getString(R.string.lbl_progress_total), logIndex, headerCount, logCount));
		totalProgress.setProgress(headerCount);
	}

	/**
	 * Left empty: this screen ignores these download events and tracks progress through onProgress
	 * and the sample callback.
	 */
	@Override
	public void onLogHeaderReceived(DiveData hdr) {
		
	}

	@Override
	public void onLogCountReceived(Triple info) {

	}
	
	@Override
	public void onLogSampleReceived(Sample s) {
		// Samples only count once the downloader reports one received. Progress is measured
		// against the current entry's sampleCount.
		if (downloader.getSampleReceived()) {
			++currentSampleIndex;
			logText.setText(String.format(getString(R.string.lbl_progress_log), 
					currentSampleIndex, currentSampleCount));
			logProgress.setProgress(currentSampleIndex);
		}
	}
	
	@Override
	public void onLogDataReceived(byte[] data, int ofs) {

	}
	
	@Override
	public void onLogDownloaded(final CooTwoLogData log) {
		// Cancels any pending timeout poll; it is posted again five seconds after the next log
		// starts, so no check runs in the gap between logs.
		handler.removeCallbacks(progressPoller);
		// With three entries, the calls at index 0, 1 and 2 each start a log; the fourth call
		// finds the index equal to the length and takes the completion branch. A null queue
		// completes at once.
		if (logEntries != null && logEntryIndex < logEntries.length) {			
			// The post-increment reads the current entry and then advances, so the overall bar
			// shows how many logs have been started, such as 1 of 3 after the first.
			final DiveData entry = logEntries[logEntryIndex++];
			totalProgress.setProgress(logEntryIndex);
			totalText.setText(String.format(getString(R.string.lbl_progress_total), 
					entry.logNumber, logEntryIndex, logEntries.length));
			
			// Taken from the header so the per-log bar can be sized before any sample arrives.
			currentSampleCount = entry.sampleCount;
			currentSampleIndex = 0;
			
			//Waits a second before starting the next log download
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					logProgress.setIndeterminate(false);
					logProgress.setMax(currentSampleCount);
					// The downloader may have been closed and cleared during the one-second delay,
					// so the log is only started if it still exists.
					if (downloader != null)
						downloader.startLogDownload(entry);
					handler.postDelayed(progressPoller, 5000L);
				}
			}, 1000L);
		} else {
			// The toast is read from the activity, so this branch expects the fragment to still be
			// attached.
			Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.toast_download_complete), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			logText.setVisibility(View.INVISIBLE);
			logProgress.setVisibility(View.INVISIBLE);
			if (logList != null) {
				logList.setVisibility(View.GONE);
			}
			stopDownload();
			LogManager.getInstance().setContext(getActivity());
		}
	}

	@Override
	public void onLogsDownloaded(DiveData[] entries) {
		// The old queue is dropped first, so nothing left over from an earlier download can be
		// started by mistake.
		logEntries = null;
		logEntryIndex = 0;
		
		layoutDateFrom.setVisibility(View.GONE);
		layoutDateTo.setVisibility(View.GONE);
		
		// With no headers there is nothing to choose, so the flow ends here without showing a
		// list.
		if (entries == null || entries.length == 0) {
			Toast.makeText(getActivity(), R.string.toast_download_no_new, Toast.LENGTH_LONG).show();
			logProgress.setVisibility(View.INVISIBLE);
			logText.setVisibility(View.INVISIBLE);
			stopDownload();
			ActivityHelper.endBusy(getActivity());
		} else if (logList == null) {
			// Without a list view, every entry is queued with no choice offered, and the first one
			// starts at once.
			logEntries = entries;
			logEntryCount = logEntries.length;
			
			logText.setVisibility(View.VISIBLE);
			totalText.setVisibility(View.VISIBLE);
			logProgress.setVisibility(View.VISIBLE);
			totalProgress.setVisibility(View.VISIBLE);
			totalProgress.setMax(logEntryCount);

			onLogDownloaded(null);
		} else {
			// The array is copied into a list for the adapter; the all/none box starts checked,
			// and its label offers to clear every row.
			List<DiveData> list = new ArrayList<DiveData>();
			for (DiveData e : entries)
				list.add(e);
			
			logAdapter = new CheckableLogAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, R.layout.list_logresult, list);
			logList.setAdapter(logAdapter);
			logAdapter.bindListView(logList);
			
			logProgress.setVisibility(View.GONE);
			totalProgress.setVisibility(View.GONE);
			logText.setVisibility(View.GONE);
			totalText.setVisibility(View.GONE);
			logList.setVisibility(View.VISIBLE);
			checkAllBox.setVisibility(View.VISIBLE);
			getLogButton.setVisibility(View.VISIBLE);			
			checkAllBox.setChecked(true);
			checkAllBox.setText(R.string.button_check_none);
			
			// The busy state ends so the user can pick logs; the get-log click begins it again.
			ActivityHelper.endBusy(getActivity());
		}
	}
	
	/**
	 * Any previous downloader is closed before a new one is created and given this fragment as
	 * listener, so only one is ever active.
	 */
	protected void startDownload() {
		if (downloader != null) {
			downloader.close(getActivity());
		}
		
		downloader = createDownloader();
		downloader.setListener(this);
		downloading = true;

		totalText.setVisibility(View.VISIBLE);
		totalProgress.setVisibility(View.VISIBLE);
		logText.setText(R.string.lbl_progress_log_header);
		totalText.setText(R.string.lbl_progress_total_count);
		logProgress.setIndeterminate(true);
		totalProgress.setIndeterminate(true);

		// These buttons are null when the disconnected layout was inflated, so each is checked
		// before use.
		if (downloadNewButton != null) {
			downloadNewButton.setEnabled(false);
			downloadNewButton.setVisibility(View.GONE);
		}
		if (downloadAllButton != null) {
			downloadAllButton.setEnabled(false);
			downloadAllButton.setVisibility(View.GONE);
		}
		if (downloadRangeButton != null) {
			downloadRangeButton.setEnabled(false);
			downloadRangeButton.setVisibility(View.GONE);
		}
		if (instructionsText != null)
			instructionsText.setVisibility(View.GONE);
		
		// The first timeout check runs five seconds after the start, and the busy state is entered
		// last.
		handler.postDelayed(progressPoller, 5000L);
		ActivityHelper.beginBusy(getActivity());
	}
	
	/**
	 * Expects a live downloader, since it closes it without checking for null; afterwards the
	 * overall bar is shown as full.
	 */
	protected void stopDownload() {
		downloader.close(getActivity());
		downloader = null;
		downloading = false;
		
		totalText.setVisibility(View.VISIBLE);
		totalProgress.setVisibility(View.VISIBLE);
		totalText.setText(R.string.toast_download_complete);
		totalProgress.setIndeterminate(false);
		totalProgress.setProgress(totalProgress.getMax());
		ActivityHelper.endBusy(getActivity());
		
		// The device is disconnected only when the user's auto-disconnect preference is set.
		if (AppPreferences.isAutoDisconnect(getActivity())) {
			communicationManager.disconnect();
		}
	}
	
	public boolean isDownloading() {
		return downloading;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment registers for download events when it is created; it unregisters in both
		// onDetach and onDestroy.
		communicationManager = CooTwoCommunicationManager.getInstance();
		if (communicationManager != null)
			communicationManager.registerDownloadListener(this);
        handler = new Handler();
        downloading = false;
        state = 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The download controls are only inflated while the CooTwo manager reports Connected;
		// otherwise a layout with settings and reconnect buttons is shown.
		if (communicationManager != null && communicationManager.getConnectionState() == BaseCommunicationManager.ConnectionState.Connected) {
			rootView = inflater.inflate(R.layout.fragment_log_download, container, false);
			
			logText = (TextView)rootView.findViewById(R.id.lbl_progress_log);
			totalText = (TextView)rootView.findViewById(R.id.lbl_progress_total);
			instructionsText = (TextView)rootView.findViewById(R.id.lbl_instructions);
			logProgress = (ProgressBar)rootView.findViewById(R.id.pgb_log);
			totalProgress = (ProgressBar)rootView.findViewById(R.id.pgb_total);
			downloadAllButton = (Button)rootView.findViewById(R.id.btn_download_all);
			downloadNewButton = (Button)rootView.findViewById(R.id.btn_download_new);
			downloadRangeButton = (Button)rootView.findViewById(R.id.btn_download_range);
			getLogButton = (Button)rootView.findViewById(R.id.btn_get);
			dateFromButton = (Button)rootView.findViewById(R.id.btn_date_from);
			dateToButton = (Button)rootView.findViewById(R.id.btn_date_to);
			layoutDateFrom = rootView.findViewById(R.id.layout_date_from);
			layoutDateTo = rootView.findViewById(R.id.layout_date_to);
			logList = (ListView)rootView.findViewById(R.id.list_logs);
			checkAllBox = (CheckBox)rootView.findViewById(R.id.chk_all_none);
			
			logText.setVisibility(View.GONE);
			totalText.setVisibility(View.GONE);
			logProgress.setVisibility(View.GONE);
			totalProgress.setVisibility(View.GONE);
			layoutDateFrom.setVisibility(View.GONE);
			layoutDateTo.setVisibility(View.GONE);
			getLogButton.setVisibility(View.GONE);
			logList.setVisibility(View.GONE);
			checkAllBox.setVisibility(View.GONE);
			
			downloadAllButton.setOnClickListener(downloadAllClickListener);
			downloadNewButton.setOnClickListener(downloadNewClickListener);
			downloadRangeButton.setOnClickListener(downloadRangeClickListener);
			getLogButton.setOnClickListener(getLogClickListener);
			dateFromButton.setOnClickListener(fromDateClickListener);
			dateToButton.setOnClickListener(toDateClickListener);
			checkAllBox.setOnClickListener(checkAllClickListener);
		} else {
        	rootView = inflater.inflate(R.layout.fragment_download_disconnected, container, false);
        	rootView.findViewById(R.id.btn_settings).setOnClickListener(settingsClickListener);
        	rootView.findViewById(R.id.btn_reconnect).setOnClickListener(connectClickListener);
        	
        	// The progress and button fields are nulled here so that later null checks know no
        	// download controls exist.
        	logText = null;
        	totalText = null;
        	instructionsText = null;
        	logProgress = null;
        	totalProgress = null;
        	downloadAllButton = null;
        	downloadRangeButton = null;
        	downloadNewButton = null;
        	getLogButton = null;
        	logList = null;
        	checkAllBox = null;
        }
		
		return rootView;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		communicationManager.unregisterDownloadListener(this);
	}
	
	@Override
	public void onDetach() {
		// The listener is removed so no callback reaches a detached fragment. A downloader that is
		// still running is kept in the static field, while an idle one is closed and cleared.
		ActivityHelper.endBusy(getActivity());

		if (downloader != null) {
			downloader.setListener(null);
			if (!downloader.isDownloading()) {
				downloader.close(getActivity());
				downloader = null;
				LogManager.getInstance().setContext(getActivity());
			}
		}

    	if (communicationManager != null)
    		communicationManager.unregisterDownloadListener(this);
		
		super.onDetach();
	}
	
	/**
	 * The picker opens on the current fromDate, so it needs the range setup that only the first
	 * range click performs.
	 */
	private View.OnClickListener fromDateClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DatePickerDialog picker = new DatePickerDialog(getActivity(), fromDateSetListener, 
					fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
			picker.show();
		}
	};
	
	private View.OnClickListener toDateClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DatePickerDialog picker = new DatePickerDialog(getActivity(), toDateSetListener, 
					toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));
			picker.show();
		}
	};
	
	private DatePickerDialog.OnDateSetListener fromDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Only year, month and day are replaced, so the 00:00 start time set by the range
			// setup is kept.
			fromDate.set(Calendar.YEAR, year);
			fromDate.set(Calendar.MONTH, month);
			fromDate.set(Calendar.DAY_OF_MONTH, day);
			
			SimpleDateFormat simpledateformat = Clock.adjustFormat((SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.LONG));
			dateFromButton.setText(simpledateformat.format(fromDate.getTime()));
		}
	};
	
	private DatePickerDialog.OnDateSetListener toDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// As with the from-date, the 23:59 end time set by the range setup is kept.
			toDate.set(Calendar.YEAR, year);
			toDate.set(Calendar.MONTH, month);
			toDate.set(Calendar.DAY_OF_MONTH, day);
			
			SimpleDateFormat simpledateformat = Clock.adjustFormat((SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.LONG));
			dateToButton.setText(simpledateformat.format(toDate.getTime()));
		}
	};
	
	private View.OnClickListener checkAllClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The box's new state is applied to every row, and the label is then flipped to offer
			// the opposite action.
			boolean checked = checkAllBox.isChecked();

			for (int i = 0; i < logAdapter.getCount(); ++i)
				logAdapter.setItemChecked(i, checked);

			logAdapter.notifyDataSetChanged();
			
			if (checked)
				checkAllBox.setText(R.string.button_check_none);
			else
				checkAllBox.setText(R.string.button_check_all);
			
		}
	};
}
