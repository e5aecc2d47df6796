/*
 * Hosts the settings screens as fragments placed in android.R.id.content, chosen by class-name
 * strings in showFragment, starting from the root SettingsFragment and optionally a second screen
 * named in the launch intent. Preference clicks reach onPreferenceStartFragment, which shows the
 * target fragment and then sets up the ScanFragment by preference key. Picking a scanned device
 * saves its address, chooses a communication manager from the device name and connects, optionally
 * after a confirmation dialog. Connection changes from both managers are posted to the main
 * thread. They act only while the application reports this activity as current; otherwise the last
 * one is deferred to onPostResume.
 */
package com.galrelin.nitroxbuddy.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.galrelin.common.bluebuddy.ble.BleSettings;
import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.DeviceListFragment;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.ui.activities.BaseActivity;
import com.galrelin.nitroxbuddy.NitroxBuddyApplication;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;
import com.galrelin.nitroxbuddy.fragments.AboutFragment;
import com.galrelin.nitroxbuddy.fragments.CalibrateCoSettingsFragment;
import com.galrelin.nitroxbuddy.fragments.CalibrationCheckFragment;
import com.galrelin.nitroxbuddy.fragments.CalibrationFragment;
import com.galrelin.nitroxbuddy.fragments.CalibrationPreferencesFragment;
import com.galrelin.nitroxbuddy.fragments.CooTwoDiagnosticFragment;
import com.galrelin.nitroxbuddy.fragments.CooTwoSensorInstructionsFragment;
import com.galrelin.nitroxbuddy.fragments.DataRecorderFragment;
import com.galrelin.nitroxbuddy.fragments.DeviceInfoFragment;
import com.galrelin.nitroxbuddy.fragments.DeviceManagerFragment;
import com.galrelin.nitroxbuddy.fragments.DisconnectedFragment;
import com.galrelin.nitroxbuddy.fragments.DisplaySettingsFragment;
import com.galrelin.nitroxbuddy.fragments.GearSettingsFragment;
import com.galrelin.nitroxbuddy.fragments.LogTestFragment;
import com.galrelin.nitroxbuddy.fragments.MasterResetFragment;
import com.galrelin.nitroxbuddy.fragments.MeasurementsPrefsFragment;
import com.galrelin.nitroxbuddy.fragments.MonitorSettingsFragment;
import com.galrelin.nitroxbuddy.fragments.OxygenSensorFragment;
import com.galrelin.nitroxbuddy.fragments.PrivacySettingsFragment;
import com.galrelin.nitroxbuddy.fragments.ProductRegistrationFragment;
import com.galrelin.nitroxbuddy.fragments.ResetFragment;
import com.galrelin.nitroxbuddy.fragments.RestoreResetFragment;
import com.galrelin.nitroxbuddy.fragments.SensorDateFragment;
import com.galrelin.nitroxbuddy.fragments.SensorLoggingFragment;
import com.galrelin.nitroxbuddy.fragments.SensorReplaceFragment;
import com.galrelin.nitroxbuddy.fragments.SensorStatusFragment;
import com.galrelin.nitroxbuddy.fragments.SensorStatusCheckFragment;
import com.galrelin.nitroxbuddy.fragments.SetReferenceValueFragment;
import com.galrelin.nitroxbuddy.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity
{
	/**
	 * Set in onCreate; it tracks which activity is current, which decides whether a connection
	 * change runs now or waits.
	 */
	protected NitroxBuddyApplication application;
	/**
	 * Reassigned each time showFragment builds a ScanFragment, so onPreferenceStartFragment
	 * configures the instance just committed; isAdded tells whether it is still on screen.
	 */
	private ScanFragment scanFragment;
	/**
	 * Kept like scanFragment so the connection listener can tell whether the disconnected screen
	 * is showing.
	 */
	private DisconnectedFragment disconnectedFragment;
	/**
	 * Created in onCreate on the main thread, so posted runnables touch fragments on the UI
	 * thread.
	 */
	private Handler handler;
	/**
	 * The last connection change that came while this activity was not in front; onPostResume
	 * runs it, since fragments can't be popped while the activity's state is saved.
	 */
	private Runnable pendingChange;
	
	/**
	 * Attached only for connecting scans; the RSSI scan sets no listener, so selecting there
	 * connects nothing.
	 */
	private ScanFragment.ScanListener scanListener = new ScanFragment.ScanListener()
	{
		@Override
		public void onDeviceSelected(final ScannedDevice device)
		{
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			// The address is stored before any dialog, so it is saved even though the connection
			// starts later.
			sharedPreferences.edit().putString("device_address", device.address).apply();
			
			// Stored value true means show the dialog; the suppress checkbox below writes the
			// opposite of its checked state.
			boolean showDialog = sharedPreferences.getBoolean("com.galrelin.nitroxbuddy.ConnectionDialogShow", BleSettings.defaultConnectionDialogShow());
			
			// get the correct BaseCommunicationManager for this device
			final BaseCommunicationManager manager;
			// The advertised name picks the manager: one name maps to
			// NitroxBuddyCommunicationManager and two others to CooTwoCommunicationManager.
			if (device.device.getName().equals("GalreLinNitroxbuddy") )
				manager = NitroxBuddyCommunicationManager.getInstance();
			else if (device.device.getName().equals("GalreLin-cootwo") || device.device.getName().equals("GalreLin-GasAnalyzer"))
				manager = CooTwoCommunicationManager.getInstance();
			else
				manager = null;	// error
			
			// With the dialog, connect waits for OK; the dialog is not cancelable and has only the
			// positive button, so OK is the one way out.
			if (showDialog)
			{ // dialog
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						manager.connect(device);
					}
				};
				
				CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Checking the box stores false, so the next selected device connects at
						// once with no dialog; unchecking restores true.
						sharedPreferences.edit().putBoolean("com.galrelin.nitroxbuddy.ConnectionDialogShow", !isChecked).apply();
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(R.string.dialog_connect_passkey_title);
				builder.setMessage(R.string.dialog_connect_passkey_instructions);
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, listener);
				
				// inflate the suppress checkbox and add it as the body view
				FrameLayout view = new FrameLayout(SettingsActivity.this);
				builder.setView(view);
				
				AlertDialog dialog = builder.create();
				dialog.getLayoutInflater().inflate(R.layout.dialog_suppress_custom, view);
				
				// Found through the frame because the layout was inflated into it.
				CheckBox suppress = (CheckBox) view.findViewById(R.id.chk_suppress);
				suppress.setOnCheckedChangeListener(chkListener);
				
				dialog.show();
			}
			else
				manager.connect(device);
		}
	};
	
	// listens for connection state changes of the communication managers
	private BaseCommunicationManager.ConnectionListener connectionListener = new BaseCommunicationManager.ConnectionListener()
	{
		// May be called off the main thread, so all fragment work is posted to the handler.
		@Override
		public void onStateChanged(final BaseCommunicationManager.ConnectionState state)
		{
			// execute on the UI thread
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Current only while resumed (see onResume and onPause)
					if (application.getCurrentActivity() != SettingsActivity.this)
					{
						// Only the latest deferred change is kept; an earlier one is overwritten.
						// onPostResume posts it again once this activity is current.
						pendingChange = this;
						return;
					}
					// On connect, onBackPressed pops the scan screen or the disconnected screen,
					// whichever is on top.
					if (state == BaseCommunicationManager.ConnectionState.Connected)
					{
						// we're connected to a device
						if (scanFragment != null && scanFragment.isAdded())
						{
							// we're currently scanning for devices, return to previous fragment
							onBackPressed();
						}
						else if (disconnectedFragment != null && disconnectedFragment.isAdded())
						{
							// we're showing the disconnected state fragment, return to previous and
							// then load the device fragment
							onBackPressed();
							// The disconnected screen is replaced by PrivacySettingsFragment,
							// tagged SENSOR_FRAGMENT and pushed on the back stack.
							showFragment(PrivacySettingsFragment.class.getName());
						}
					}
					else if (state == BaseCommunicationManager.ConnectionState.Disconnected)
					{
						// On disconnect, the stack is unwound only when a device screen (tag
						// SENSOR_FRAGMENT) exists and something is on the stack; otherwise nothing
						// changes.
						FragmentManager fragManager = getFragmentManager();
						
						// we're disconnected, see if we should return to settings fragment
						if (fragManager.findFragmentByTag("SENSOR_FRAGMENT") != null
							&& fragManager.getBackStackEntryCount() > 0)
						{
							// we're inside device fragment, pop off the stack to uppermost (settings)
							fragManager.popBackStack(fragManager.getBackStackEntryAt(0).getName(),
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					}
				}
			});
		}
		
		@Override
		public void onSignalChanged(int rssi) {}
	};
	
	/**
	 * Launch another sub-fragment (may be within preference screen)
	 * @param name Fragment name to show
	 */
	public void showFragment(String name)
	{
		// Every branch replaces the content view. Device screens get the SENSOR_FRAGMENT tag that
		// the disconnect handler looks for. All transactions except the root one are added to the
		// back stack with a null name. Most branches match the exact class name; two match a
		// prefix plus a gas suffix.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		if (name.equals(ScanFragment.class.getName()))
		{
			// A fresh ScanFragment each time; the caller configures it after this method returns.
			scanFragment = new ScanFragment();
			transaction.replace(android.R.id.content, scanFragment);
		}
		else if (name.equals(SettingsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new SettingsFragment());
			// The root screen is never on the back stack, so back from it leaves the activity and
			// a stack unwind ends on it.
			transaction.disallowAddToBackStack();
		}
		else if (name.equals(DeviceManagerFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new DeviceManagerFragment());
		}
		else if (name.equals(DisconnectedFragment.class.getName()))
		{
			disconnectedFragment = new DisconnectedFragment();
			transaction.replace(android.R.id.content, disconnectedFragment);
		}
		else if (name.equals(DataRecorderFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new DataRecorderFragment());
		}
		else if (name.equals(CalibrationPreferencesFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new CalibrationPreferencesFragment());
		}
		else if (name.equals(SetReferenceValueFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new SetReferenceValueFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(MeasurementsPrefsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new MeasurementsPrefsFragment());
		}
		else if (name.equals(PrivacySettingsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new PrivacySettingsFragment(), "SENSOR_FRAGMENT");
		}	
		else if (name.equals(MonitorSettingsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new MonitorSettingsFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(DeviceInfoFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new DeviceInfoFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(SensorDateFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new SensorDateFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(GearSettingsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new GearSettingsFragment());
		}
		else if (name.equals(ResetFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new ResetFragment());
		}
		else if (name.equals(RestoreResetFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new RestoreResetFragment());
		}
		else if (name.equals(MasterResetFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new MasterResetFragment());
		}
		else if (name.equals(CalibrateCoSettingsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new CalibrateCoSettingsFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(DisplaySettingsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new DisplaySettingsFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(SensorLoggingFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new SensorLoggingFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(LogTestFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new LogTestFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.startsWith(SensorReplaceFragment.class.getName()))
		{
			SensorReplaceFragment fragment = new SensorReplaceFragment();
			
			if (name.endsWith("o2"))
			{
				fragment.setSensorType(GasType.Oxygen);
				
				fragment.setClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						showFragment(OxygenSensorFragment.class.getName());
					}
				});
			}
			else if (name.endsWith("co"))
			{
				fragment.setSensorType(GasType.CarbonMonoxide);
				
				fragment.setClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						showFragment(CooTwoSensorInstructionsFragment.class.getName());
					}
				});
			}
			
			transaction.replace(android.R.id.content, fragment, "SENSOR_FRAGMENT");
		}
		else if (name.startsWith(CalibrationCheckFragment.class.getName()))
		{
			CalibrationCheckFragment fragment = new CalibrationCheckFragment();
			
			if (name.endsWith("o2"))
			{
				fragment.setSensorType(GasType.Oxygen);
			}
			else if (name.endsWith("co"))
			{
				fragment.setSensorType(GasType.CarbonMonoxide);
			}
			
			transaction.replace(android.R.id.content, fragment, "SENSOR_FRAGMENT");
		}
		else if (name.equals(SensorStatusFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new SensorStatusFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(SensorStatusCheckFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new SensorStatusCheckFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(OxygenSensorFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new OxygenSensorFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(CooTwoSensorInstructionsFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new CooTwoSensorInstructionsFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(ProductRegistrationFragment.class.getName()))
		{
			// launch the registration information screen
			ProductRegistrationFragment fragment = new ProductRegistrationFragment();
			fragment.setRegistrationListener(new ProductRegistrationFragment.RegistrationListener()
			{
				@Override
				public void onRegistrationComplete()
				{
					// Finishing registration pops this screen, returning to whichever screen
					// opened it.
					getFragmentManager().popBackStack();
				}
			});
			
			transaction.replace(android.R.id.content, fragment);
		}
		else if (name.equals(DeviceListFragment.class.getName()))
		{
			DeviceListFragment fragment = new DeviceListFragment();
			// The list gets both managers so it can show devices from either.
			fragment.setDevices(CooTwoCommunicationManager.getInstance(), NitroxBuddyCommunicationManager.getInstance());
			transaction.replace(android.R.id.content, fragment);
		}
		else if (name.equals(CalibrationFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new CalibrationFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(CooTwoDiagnosticFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new CooTwoDiagnosticFragment(), "SENSOR_FRAGMENT");
		}
		else if (name.equals(AboutFragment.class.getName()))
		{
			transaction.replace(android.R.id.content, new AboutFragment());
		}
		else
		{
			// An unknown name throws. This includes a bad "fragment_to_start_at" intent extra
			// passed through onPostCreate.
			throw new RuntimeException("Unexpected fragment to start: " + name);
		}

		// False only after disallowAddToBackStack, which in this method is the SettingsFragment
		// branch.
		if (transaction.isAddToBackStackAllowed())
			transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	///////////////////////////////
	// Activity lifecycle overrides
	//

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The listener is added to whichever manager instances exist now; a manager that is null
		// here never notifies this activity.
		super.onCreate(savedInstanceState);
		
		// add the connection state listeners if the manager aren't null
		if (NitroxBuddyCommunicationManager.getInstance() != null)
			NitroxBuddyCommunicationManager.getInstance().registerConnectionListener(connectionListener);
		if (CooTwoCommunicationManager.getInstance() != null)
			CooTwoCommunicationManager.getInstance().registerConnectionListener(connectionListener);
		
		// The no-argument Handler binds to the looper of the calling thread, the main thread in
		// onCreate.
		handler = new Handler();
		
		application = (NitroxBuddyApplication) getApplicationContext();
		
		ActivityHelper.configure(this);
	}

	@Override
	protected void onDestroy()
	{
		// Cleared first so a connection change arriving during teardown is deferred instead of
		// touching fragments.
		clearCurrentActivity();
		// the managers outlive this activity, so the listener added in onCreate is taken off again
		if (NitroxBuddyCommunicationManager.getInstance() != null)
			NitroxBuddyCommunicationManager.getInstance().unregisterConnectionListener(connectionListener);
		if (CooTwoCommunicationManager.getInstance() != null)
			CooTwoCommunicationManager.getInstance().unregisterConnectionListener(connectionListener);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Once paused this activity is no longer current, so connection changes go to
		// pendingChange until the next resume.
		clearCurrentActivity();
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// The root is committed first and the start screen second, so the start screen sits on top
		// and back returns to the root.
		super.onPostCreate(savedInstanceState);
		
		// start with the general settings (root) menu
		showFragment(SettingsFragment.class.getName());
		
		// if we are told where to start, go there
		if (getIntent().hasExtra("fragment_to_start_at"))
			showFragment(getIntent().getStringExtra("fragment_to_start_at"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a ScanFragment still attached gets the result; one that has been replaced is
		// skipped.
		super.onActivityResult(requestCode, resultCode, data);
		// The scan screen's location-settings dialog answers here (ScanFragment starts it for the activity)
		if (scanFragment != null && scanFragment.isAdded())
			scanFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPostResume()
	{
		// By now onResume has made this activity current, so the posted runnable passes its check
		// and runs instead of deferring itself again.
		super.onPostResume();
		if (pendingChange != null)
			handler.post(pendingChange);
		// Cleared so a deferred change runs only once per resume.
		pendingChange = null;
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref)
	{
		boolean ret;
		String fragment = pref.getFragment();
		
		if (fragment == null) // check the header mapping
		{
			ret = super.onPreferenceStartFragment(caller, pref);
		}
		else
		{
			ret = true;
			showFragment(fragment);
			
			if (pref.getKey().equals("act_device_scan"))
			{ // configure the ScanFragment for connecting to a device
				// If either manager is connected, the scan screen opens in connected mode and gets
				// no listener or name filters.
				if (NitroxBuddyCommunicationManager.getInstance().isConnected() || CooTwoCommunicationManager.getInstance().isConnected())
				{
					scanFragment.setConnectedMode(true);
				}
				else
				{
					// Not connected: a name-filtered scan limited to the three device names, whose
					// selection goes to scanListener to connect.
					scanFragment.setRssiScan(false);
					scanFragment.setNameFilters("GalreLinNitroxbuddy", "GalreLin-cootwo","GalreLin-GasAnalyzer");
					scanFragment.setListener(scanListener);
				}
			}
			else if (pref.getKey().equals("act_device_scan_rssi"))
			{ // configure the ScanFragment for an RSSI scan
				// A null listener means choosing a device in the RSSI scan starts no connection.
				scanFragment.setRssiScan(true);
				scanFragment.setListener(null);
			}
			else if (pref.getKey().equals("act_nb_sensor")) // assume start the scanner
			{
				// scanFragment is whatever ScanFragment showFragment last created and stays null
				// until one has been shown, hence the check.
				if (scanFragment != null)
				{
					scanFragment.setRssiScan(false);
					scanFragment.setNameFilters("GalreLinNitroxbuddy", "GalreLin-cootwo", "GalreLin-GasAnalyzer");
					scanFragment.setListener(scanListener);
				}
			}
		}
		
		return ret;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Marks this activity current so connection changes apply at once; onPause and onDestroy
		// undo this.
		application.setCurrentActivity(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	// clear the current activity if we are it
	private void clearCurrentActivity()
	{
		// Clears only when this activity is the one recorded, so another activity that already
		// made itself current is left in place.
		Activity curActivity = application.getCurrentActivity();
		
		if (curActivity != null && curActivity.equals(this))
			application.setCurrentActivity(null);
	}
}
