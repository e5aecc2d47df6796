/*
 * Builds the app's top-level settings screen from an XML resource and connects each entry to a
 * sub-page fragment, an activity, an external web page or a click handler. The sensor entry is
 * rebuilt on every resume: it reads the device type from whichever communication manager is
 * running, or from stored preferences, and then sets its title, summary and target fragment. While
 * a manager is running, sensorListener is registered with it so that state changes refresh the
 * entry, and onPause removes the listener from both managers. Deleting all logs takes two steps, a
 * confirmation dialog and then its Yes handler.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoDevice;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.ui.activities.InfoActivity;
import com.galrelin.common.ui.dialogs.WhatsNewDialog;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.HelpActivity;
import com.galrelin.nitroxbuddy.share.CsvExporter;
import com.galrelin.nitroxbuddy.log.LogManager;

public class SettingsFragment extends PreferenceFragment {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The XML must be loaded before any findPreference call. Only the data recorder key is
        // null-checked; every other key used below must exist in the resource, or the chained call
        // throws a NullPointerException.
        addPreferencesFromResource(R.xml.prefs_top_level);
        
        // set up the sub pages
        if(findPreference("act_datarecorder") != null)
        	findPreference("act_datarecorder").setFragment(DataRecorderFragment.class.getName());
        findPreference("act_device_manager").setFragment(DeviceManagerFragment.class.getName());
        findPreference("act_calibration").setFragment(CalibrationPreferencesFragment.class.getName());
        findPreference("act_measurements").setFragment(MeasurementsPrefsFragment.class.getName());
        findPreference("act_gear").setFragment(GearSettingsFragment.class.getName());
        findPreference("act_about").setFragment(AboutFragment.class.getName());
        
        // set up the click handlers
        findPreference("act_tutorial").setIntent(new Intent(getActivity(), HelpActivity.class));
        findPreference("act_info").setIntent(new Intent(getActivity(), InfoActivity.class));
        // The support entry starts an ACTION_VIEW intent, so the system picks the app that opens
        // the page.
        Intent externalIntent = new Intent(Intent.ACTION_VIEW);
        externalIntent.setData(Uri.parse("http://forum.example/viewtopic.php?f=166&t=2347"));
        findPreference("act_support").setIntent(externalIntent);
        findPreference("act_delete_all").setOnPreferenceClickListener(deleteAllClickListener);
        findPreference("act_export_csv").setOnPreferenceClickListener(exportCsvClickListener);
        findPreference("act_whats_new").setOnPreferenceClickListener(whatsNewClickListener);
        findPreference("act_promo_code").setOnPreferenceClickListener(promoCodeClickListener);
        
        // The listener is called directly once so the summary shows the current unit label at
        // startup, because a change listener fires only when the user edits the value. For
        // example, with metric units the summary becomes the pref_units_metric string.
        Preference pref = findPreference("pref_units");
        pref.setOnPreferenceChangeListener(unitsChangeListener);
        if(AppPreferences.isMetricUnits(getActivity()))
		{
        	unitsChangeListener.onPreferenceChange(pref, getString(R.string.pref_units_metric));
		}
        else
		{
        	unitsChangeListener.onPreferenceChange(pref, getString(R.string.pref_units_imperial));
		}
    }
    
    private OnPreferenceChangeListener unitsChangeListener = new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference pref, Object value) {
				// The summary is the new value's string form; returning true lets the preference
				// keep the new value.
				pref.setSummary(value.toString());
				return true;
			}
		};
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Runs on every resume so the entry shows connection changes made on other screens. It
        // also registers sensorListener with the running manager.
        updateSensorPreference();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// updateSensorPreference may have registered with either manager, so the listener is
    	// removed from both. The null checks cover a manager that was never created.
    	if(NitroxBuddyCommunicationManager.getInstance() != null)
    		NitroxBuddyCommunicationManager.getInstance().unregisterConnectionListener(sensorListener);
    	
    	if(CooTwoCommunicationManager.getInstance() != null)
    		CooTwoCommunicationManager.getInstance().unregisterConnectionListener(sensorListener);
    }
    
    /**
     * Sets the sensor entry's title, summary and target fragment. connectedState ends at 0 when
     * the device type is null or unknown, at 1 when the type is known but no manager is running,
     * and at 2 when a manager is running and reports a known type.
     */
    private void updateSensorPreference() {
    	// Connection callbacks can arrive after the fragment has detached; getActivity() is then
    	// null and this method does nothing.
    	if(getActivity() != null)
    	{
    		final Preference sensorPref = findPreference("act_nb_sensor");
    		String sensorName = AppPreferences.getDeviceName(getActivity());
    		String deviceType = null; // get from the device that's currently connected
    		int connectedState = 0; // 0 = unconnected, 1 = disconnected, 2 = connected
    		
    		// The NitroxBuddy manager is checked first. If both managers are running, only that
    		// one gives the type and gets the listener.
    		if(NitroxBuddyCommunicationManager.isRunning())
    		{
    			deviceType = NitroxBuddyCommunicationManager.getInstance().getDeviceType();
    			NitroxBuddyCommunicationManager.getInstance().registerConnectionListener(sensorListener);
    			connectedState = 2;
    		}
    		else if(CooTwoCommunicationManager.isRunning())
    		{
    			deviceType = CooTwoCommunicationManager.getInstance().getDeviceType();
    			CooTwoCommunicationManager.getInstance().registerConnectionListener(sensorListener);
    			connectedState = 2;
    		}
    		else
    		{
    			deviceType = AppPreferences.getDeviceType(getActivity());
    		}
    		
    		// A running manager that reports a null type still resets the state to 0, so the entry
    		// leads to scanning.
    		if(deviceType == null)
    		{
    			sensorPref.setTitle(R.string.prefs_sensor);
				sensorPref.setSummary(R.string.prefs_sensor_summary_noconn);
				connectedState = 0;
    		}
    		else if(deviceType.equals("GalreLinNitroxbuddy"))
    		{
    			sensorPref.setTitle(R.string.prefs_sensor_nxb);
				sensorPref.setSummary(String.format(getString(R.string.prefs_sensor_summary_prevconn), sensorName));
				if(connectedState != 2)
					connectedState = 1;
    		}
    		else if(deviceType.equals("GalreLin-cootwo"))
    		{
    			sensorPref.setTitle(R.string.prefs_sensor_coo2);
				sensorPref.setSummary(String.format(getString(R.string.prefs_sensor_summary_prevconn), sensorName));
				if(connectedState != 2)
					connectedState = 1;
    		}
    		else if(deviceType.equals("GalreLin-GasAnalyzer"))
    		{
    			// The stored record is cast to CooTwoDevice. A failed cast is swallowed and leaves
    			// device null, which selects the unknown-analyzer title.
    			DeviceRecord deviceRecord = AppPreferences.getCommunicationDevice(getActivity());
    			CooTwoDevice device = null;
    			if(deviceRecord != null)
    			{
    				try{
						device = (CooTwoDevice)deviceRecord;
					}
					catch(Exception ex){}
    			}
    			
    			if(device == null || device.manufacturerData == null)
    			{
    				sensorPref.setTitle(R.string.prefs_sensor_gen2_unknown);
    			}
    			else
    			{
    				// the first value tells which kind of analyzer this is
    				switch(device.manufacturerData.getField(0))
    				{
    					case 1:
    						sensorPref.setTitle(R.string.prefs_sensor_coo2);
							break;
    					case 2:
    						sensorPref.setTitle(R.string.prefs_sensor_monox);
							break;
    					case 3:
    						sensorPref.setTitle(R.string.prefs_sensor_nxb);
							break;
    					// Values other than 1, 2 and 3 leave whatever title the entry already had.
    					default:
    						break;
    				}
    			}
    			// This branch sets no summary; the switch below supplies one for states 1 and 2.
    			if(connectedState != 2)
    				connectedState = 1;
    		}
    		else
    		{
    			sensorPref.setTitle(R.string.prefs_sensor);
				sensorPref.setSummary(R.string.prefs_sensor_summary_noconn);
				connectedState = 0;
    		}
    		
    		// For states 1 and 2 this overwrites the summary set above. State 0 keeps the
    		// no-connection summary. The target fragment is chosen only here: scan, reconnect or
    		// connected settings.
    		switch(connectedState)
    		{
    			case 0:
    				// go to the fragment that'll scan for the device
        			sensorPref.setFragment(ScanFragment.class.getName());
    				break;
    			case 1:
    				sensorPref.setSummary(String.format(getString(R.string.prefs_sensor_summary_prevconn), sensorName));
    				// go to the fragment that'll connect to it!
        			sensorPref.setFragment(DisconnectedFragment.class.getName());
    				break;
    			case 2:
    				// already connected!
        			sensorPref.setFragment(PrivacySettingsFragment.class.getName());
    				sensorPref.setSummary(String.format(getString(R.string.prefs_sensor_summary_conn), sensorName));
    				break;
    			default:
    				break;
    		}
    	}
    }
    
    /**
     * Signal strength updates are ignored; any state change rebuilds the sensor entry.
     */
    private ConnectionListener sensorListener = new ConnectionListener() {

		@Override
		public void onSignalChanged(int rssi) { }

		@Override
		public void onStateChanged(ConnectionState state) {
			updateSensorPreference();
		}
	};
    
    private OnPreferenceClickListener deleteAllClickListener = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference prefs) {
			// Logs are deleted only through deleteConfirmListener when the user taps Yes. No has a
			// null listener, so it just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_confirm_deleteall);
			builder.setTitle(R.string.dialog_confirm_delete_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.yes, deleteConfirmListener);
			builder.setNegativeButton(android.R.string.no, null); // do nothing
			builder.show();
			// Returning false leaves the click unconsumed, so the preference's default click
			// handling still runs.
			return false;
		}
	};
	
	private DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Toast toast;
			
			try{
				// The loop always deletes index 0 and ends only once deleteLog lowers getLogCount.
				// The log directory is removed after every entry is gone. Any exception stops the
				// sequence, and its message replaces the success text.
				LogManager logManager = LogManager.getInstance();
				
				// remove all logs, always taking the first one
				while(logManager.getLogCount() > 0)
					logManager.deleteLog(logManager.getLogAt(0), getActivity());
				
				// delete the entire directory
				logManager.deleteLogDirectory(getActivity());
				
				// notify the user about success
				toast = Toast.makeText(getActivity(), R.string.toast_delete_complete, Toast.LENGTH_LONG);
			}
			catch(Exception ex)
			{
				// notify the user about failure
				toast = Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
			}
			
			// The toast is centered whether deletion succeeded or failed.
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};
	
	private OnPreferenceClickListener exportCsvClickListener = new OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference prefs) {
			// export to CSV
			CsvExporter exporter = new CsvExporter();
			// The exporter gets the context before exportLogs, which receives every log held by
			// LogManager.
			exporter.attachContext(getActivity());
			
			exporter.exportLogs(LogManager.getInstance().getAllLogs());
			return false;
		}
	};
    
	private OnPreferenceClickListener whatsNewClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference prefs) {
			// what's new?
			WhatsNewDialog.show(getActivity());
			return false;
		}
	};
    
	private OnPreferenceClickListener promoCodeClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference prefs) {
			// show the promo code dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The layout is inflated with no parent. OK has no listener, so OK, back and a touch
			// outside all just dismiss the dialog.
			builder.setView(getActivity().getLayoutInflater().inflate(R.layout.layout_promo_code, null, false));
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = builder.show();
			// Outside-touch cancelling can only be set on the dialog that show() returns, not on
			// the builder.
			dialog.setCanceledOnTouchOutside(true);
			return false;
		}
	};
    
}
