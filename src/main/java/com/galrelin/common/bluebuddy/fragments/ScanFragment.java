/*
 * Shows a Bluetooth LE scan list and reports the device the user picks. The scan button, a
 * disconnection or the initial sync calls startScan, which checks permissions and restarts the
 * BleScanner. The scanner's callback fills a DeviceListAdapter; a single-line scanning adapter is
 * shown until the first accepted device arrives or the scan ends. Devices are counted once per
 * scan by address and filtered by name, with filters taken from activity meta-data, set by the
 * caller or the defaults. A toggle turns Bluetooth on or off and, when needed, asks Google Play
 * services to enable location. setConnectedMode must be called before onCreateView to take effect.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrelin.common.bluebuddy.AppResources;
import com.galrelin.common.bluebuddy.ScanCallback;
import com.galrelin.common.bluebuddy.adapters.DeviceListAdapter;
import com.galrelin.common.bluebuddy.ble.BleScanner;
import com.galrelin.common.bluebuddy.ble.BleScannerFactory;
import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.util.PermissionChecker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class ScanFragment extends Fragment implements BaseCommunicationManager.ConnectionListener {
    /**
     * Receives the device the user tapped, after the scan has been stopped.
     */
    public interface ScanListener {
        void onDeviceSelected(ScannedDevice device);
    }

    /**
     * Request code that links the location settings dialog started in the toggle listener to
     * onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 592;

    /**
     * Also called with a null view from onStateChanged; the view is not used.
     */
    protected View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startScan();
        }
    };

    protected ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanStarted() {
            // Clear existing results
            if (resultAdapter != null) {
                // Clearing the list and the seen addresses lets devices from the previous scan be
                // listed again during this one.
                resultAdapter.clear();
            }

            if (seenAddresses != null) {
                seenAddresses.clear();
            }

            if (resultList != null && scanningAdapter != null) {
                // The placeholder stays up until a device is accepted or the scan finishes, and
                // while it is up the hint is hidden.
                resultList.setAdapter(scanningAdapter);
                showingPlaceholder = true;
            }
            updateHint();
        }

        @Override
        public void onDeviceFound(ScannedDevice device) {
            if (seenAddresses != null && resultAdapter != null) {
                // A repeat sighting only refreshes the signal strength in RSSI mode and is ignored
                // otherwise, so each address is listed at most once per scan.
                boolean isKnown = seenAddresses.contains(device.address);

                if (isKnown) {
                    if (rssiScan) {
                        resultAdapter.updateRssi(device.address, device.rssi);
                    }
                } else {
                    seenAddresses.add(device.address);

                    // Without filters every device is allowed
                    boolean allowed = nameFilters == null;

                    if (nameFilters != null) {
                        for (String filter : nameFilters) {
                            // The flag is reassigned on each pass and the loop stops at the first
                            // exact match; a null device name or an empty filter array leaves it
                            // false.
                            allowed = filter.equals(device.name);
                            if (allowed) {
                                break;
                            }
                        }
                    }

                    // In RSSI mode every new device is listed whatever its name.
                    if (rssiScan || allowed) {
                        // A copy of the scan result is inserted, so later changes to the
                        // callback's object do not alter the list entry.
                        ScannedDevice entry = new ScannedDevice();
                        entry.address = device.address;
                        entry.rssi = device.rssi;
                        entry.scanRecord = device.scanRecord;
                        entry.name = device.name;
                        entry.device = device.device;
                        entry.data = device.data;

                        // Let the managers resolve a better name from the scan record
                        if(device.scanRecord != null && scanners != null) {
                            // Managers are asked in turn and the loop stops at the first name that
                            // is non-null and differs from the advertised one; otherwise the last
                            // manager's answer stands, even if it is null.
                            for (BaseCommunicationManager comm : scanners) {
                                if(comm != null) {
                                    entry.name = comm.resolveName(device.scanRecord);
                                }
                                if(entry.name != null && !entry.name.equals(device.name)){
                                    break;
                                }
                            }
                        }


                        resultAdapter.insertSorted(entry);

                        // The first accepted device replaces the placeholder with the real list.
                        if (showingPlaceholder) {
                            if (resultList != null) {
                                resultList.setAdapter(resultAdapter);
                            }

                            showingPlaceholder = false;
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFinished() {
            // If nothing was accepted, the empty result list replaces the placeholder so the hint
            // below can appear.
            if (showingPlaceholder && resultList != null) {
                resultList.setAdapter(resultAdapter);
                showingPlaceholder = false;
            }

            updateHint();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The bounds check ignores taps on positions the adapter no longer holds.
            if (position >= 0 && resultAdapter.getCount() > position) {
                ScannedDevice device = (ScannedDevice)resultAdapter.getItem(position);

                if (listener != null) {
                    if (bleScanner != null) {
                        bleScanner.stop();
                    }
                    listener.onDeviceSelected(device);
                }
            }
        }
    };

    private View contentView;
    private Button scanButton;
    private ListView resultList;
    private TextView rescanLabel;
    private ToggleButton bluetoothToggle;

    /**
     * Created in onActivityCreated, so it is still null while onCreateView runs for the first
     * time.
     */
    private DeviceListAdapter resultAdapter;
    private ArrayAdapter<String> scanningAdapter;
    private boolean showingPlaceholder;
    private boolean rssiScan;
    private String[] nameFilters;
    private List<String> seenAddresses;
    private ScanListener listener;
    private BleScanner bleScanner;
    private BaseCommunicationManager[] scanners;
    /**
     * Read in onCreateView; in connected mode no list views are bound, and the null checks
     * elsewhere skip them.
     */
    private boolean connectedMode;
    private boolean filterByRssi;
    private int minRssi;


    /**
     * Does nothing until the scanner, adapter and views all exist. It then starts a scan if
     * Bluetooth is on and sets the toggle to whether both Bluetooth and location are ready.
     */
    private void syncToggle(){

        if(bleScanner != null && resultAdapter != null && contentView != null && bluetoothToggle != null) {
            if (bleScanner.getAdapter().isEnabled()) {
                startScan();
            }
            bluetoothToggle.setChecked(isBluetoothReady());
        }
    }

    private boolean isBluetoothReady(){
        boolean locationEnabled = isLocationEnabled();
        boolean bluetoothEnabled = bleScanner != null && bleScanner.getAdapter().isEnabled();

        return locationEnabled && bluetoothEnabled;
    }

    private boolean isLocationEnabled(){
        // Before Android 6 location is not checked and counts as enabled.
        boolean locationEnabled = true;
        // Location for Android 6 and Higher
        // Are location services enabled?
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationMode = 0;
            try {
                // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
                // so location counts as off.
                locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }

        return locationEnabled;
    }

    /**
     * The hint is hidden while the placeholder shows. Otherwise it shows the first problem found,
     * checking Bluetooth off, then missing permissions, then location off, and shows the rescan
     * hint when all are fine.
     */
    private void updateHint(){
        if(rescanLabel != null) {
            if (showingPlaceholder) {
                // Wait for scan to finish
                rescanLabel.setVisibility(View.GONE);
            } else {
                // Scan finished
                rescanLabel.setVisibility(View.VISIBLE);
                if (bleScanner == null || bleScanner.getAdapter() == null || !bleScanner.getAdapter().isEnabled()) {
                    // Bluetooth is off or unavailable
                    rescanLabel.setText(AppResources.Strings.lbl_scan_adapter_hint);
                } else {
                    // Bluetooth is enabled, check permissions and location.
                    String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN};
                    boolean hasPerm = PermissionChecker.hasPermissions(getActivity(), permissions);
                    if (!hasPerm) {
                        // Permissions not granted.
                        rescanLabel.setText(AppResources.Strings.lbl_scan_permission_hint);
                    } else if (!isLocationEnabled()) {
                        // Location is disabled.
                        rescanLabel.setText(AppResources.Strings.lbl_scan_location_services_hint);
                    } else {
                        // Perfect, bluetooth is on.
                        rescanLabel.setText(AppResources.Strings.lbl_scan_rescan_hint);
                    }
                }

            }
        }
    }

    /**
     * ensurePermission may prompt the user with a rationale. Without the permissions, or without a
     * scanner, only the hint is refreshed. Stopping before starting makes each call begin a fresh
     * scan, which clears the list through onScanStarted.
     */
    public void startScan() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN};

        boolean hasPerm = PermissionChecker.ensurePermission(getActivity(), AppResources.Strings.dialog_rationale_bluetooth_scan, permissions);

        if (hasPerm) {
            if (bleScanner != null) {
                bleScanner.stop();
                bleScanner.start();
            }else{
                updateHint();
            }
        }else{
            updateHint();
        }
    }


    @Override
    public void onSignalChanged(int rssi) {

    }

    @Override
    public void onStateChanged(BaseCommunicationManager.ConnectionState state) {
        // A dropped connection starts a new scan through the same path as the scan button.
        if (state == BaseCommunicationManager.ConnectionState.Disconnected) {
            scanClickListener.onClick(null);
        }
    }

    /**
     * Also sets the activity title when the fragment is attached.
     */
    public void setListener(ScanListener listener) {
        this.listener = listener;
        if (getActivity() != null) {
            getActivity().setTitle(AppResources.Strings.title_scan);
        }
    }

    /**
     * Changes the title to the RSSI variant; in this mode every device is listed and repeat
     * sightings update its signal.
     */
    public void setRssiScan(boolean rssi) {
        this.rssiScan = rssi;
        if (getActivity() != null) {
            getActivity().setTitle(AppResources.Strings.title_scan_rssi);
        }
    }

    /**
     * A scan_filter meta-data entry replaces these in onActivityCreated, and the defaults are used
     * only when none were set.
     */
    public void setNameFilters(String... nameFilter) {
        this.nameFilters = nameFilter;
    }

    public void setConnectedMode(boolean connectedMode) {
        this.connectedMode = connectedMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the syncToggle call there finds no adapter on first
        // creation; the call at the end of this method does the work.
        resultAdapter = new DeviceListAdapter(getActivity(), AppResources.Layouts.list_scanresult, new ScannedDevice[0]);
        scanningAdapter = new ArrayAdapter<>(getActivity(), AppResources.Layouts.list_scanning, AppResources.Ids.lbl_text, new String[]{getString(AppResources.Strings.scanning),});
        showingPlaceholder = false;
        seenAddresses = new ArrayList<String>();

        if (filterByRssi) {
            resultAdapter.setFilter(filterByRssi, minRssi);
        }

        try {
            // The factory may throw when BLE scanning is unsupported; the message is shown and
            // bleScanner stays null, so scanning falls back to hints.
            bleScanner = BleScannerFactory.create(getActivity());
        }catch(UnsupportedOperationException e){
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        if (bleScanner != null) {
            bleScanner.setCallback(scanCallback);
        }

        scanners = BaseCommunicationManager.getManagers();

        // Register as listener once the managers are available, retrying until one is
        final Handler handler = new Handler();
        // Managers may not exist yet, so registration is retried until at least one non-null
        // manager is found.
        final Runnable r = new Runnable() {
            public void run() {
                // The manager list is fetched again only when the earlier fetch was empty.
                if (scanners == null || scanners.length == 0) {
                    scanners = BaseCommunicationManager.getManagers();
                }

                boolean retry = true;
                for (BaseCommunicationManager comm : scanners) {
                    if(comm != null) {
                        comm.registerConnectionListener(ScanFragment.this);
                        retry = false;
                    }
                }

                if (retry && isAdded()) {
                    // Retries every 10 ms while no manager is non-null and the fragment is still
                    // added. Once any is found the loop registers with all non-null ones and stops,
                    // so no manager is added twice.
                    handler.postDelayed(this, 10);
                }
            }
        };
        // The first attempt runs at once; only the retries go through the handler.
        r.run();

        try {
            PackageManager pm = getActivity().getPackageManager();
            ActivityInfo info = pm.getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle != null && bundle.containsKey("scan_filter")) {
                // The meta-data value is split on semicolons, for example "A;B" gives {"A", "B"},
                // and it overrides any filters set earlier.
                nameFilters = bundle.getString("scan_filter").split(";");
            } else if (nameFilters == null) {
                nameFilters = new String[]{"GalreLin-bluebuddy", "GalreLin-techbuddy", "GalreLin-DCbuddy",};
            }
        } catch (PackageManager.NameNotFoundException e) {
            nameFilters = new String[]{"GalreLin-bluebuddy", "GalreLin-techbuddy", "GalreLin-DCbuddy",};
        }

        // Starts the first scan when Bluetooth is already on.
        syncToggle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        Log.i("ScanFragment", "User agreed to make required location settings changes.");
                        break;
                    // A declined settings dialog unchecks the toggle so it does not show a ready
                    // state.
                    case Activity.RESULT_CANCELED:
                        Log.i("ScanFragment", "User chose not to make required location settings changes.");
                        bluetoothToggle.setChecked(false);
                        break;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The connected layout binds none of the scan views, so scanning results have nowhere to
        // show.
        if (connectedMode) {
            contentView = inflater.inflate(AppResources.Layouts.fragment_scan_connected, container, false);
        } else {
            contentView = inflater.inflate(AppResources.Layouts.fragment_scan, container, false);

            scanButton = (Button) contentView.findViewById(AppResources.Ids.btn_scan);
            resultList = (ListView) contentView.findViewById(AppResources.Ids.list);
            bluetoothToggle = (ToggleButton) contentView.findViewById(AppResources.Ids.btn_bt_toggle);
            rescanLabel = (TextView) contentView.findViewById(AppResources.Ids.label_rescan);

            bluetoothToggle.setOnClickListener(toggleClickListener);
            scanButton.setOnClickListener(scanClickListener);
            resultList.setOnItemClickListener(itemClickListener);
            // On re-creation the adapter already exists, so this can start a scan immediately.
            syncToggle();
        }
        return contentView;
    }

    /**
     * Checking the toggle enables the adapter and, when location is off, asks Google Play services
     * to check location settings, which may show a dialog answered in onActivityResult. Unchecking
     * stops any scan before disabling the adapter.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(bleScanner != null) {
                if (bluetoothToggle.isChecked()) {
                    bleScanner.getAdapter().enable();

                    if (!isLocationEnabled()) {
                        final GoogleApiClient client = new GoogleApiClient.Builder(getActivity())
                                .addApi(LocationServices.API).build();
                        client.connect();

                        final LocationRequest locationRequest = LocationRequest.create();
                        // High accuracy with 10000 ms and 5000 ms intervals; setAlwaysShow asks
                        // for the dialog to be shown.
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10000).setFastestInterval(5000);
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addLocationRequest(locationRequest);

                        builder.setAlwaysShow(true);

                        PendingResult<LocationSettingsResult> result =
                                LocationServices.SettingsApi.checkLocationSettings(client, builder.build());
                        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                            @Override
                            public void onResult(LocationSettingsResult locationSettingsResult) {
                                final Status status = locationSettingsResult.getStatus();
                                switch (status.getStatusCode()) {
                                    case LocationSettingsStatusCodes.SUCCESS:
                                        Log.i("ScanFragment", "All location settings are satisfied.");
                                        break;
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        Log.i("ScanFragment", "Location settings are not satisfied. Show the user a dialog to " +
                                                "upgrade location settings ");
                                        try {
                                            // Show the dialog by calling startResolutionForResult(), and check the result
                                            // in onActivityResult().
                                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                                        } catch (IntentSender.SendIntentException e) {
                                            Log.i("ScanFragment", "PendingIntent unable to execute request.");
                                        }
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        Log.i("ScanFragment", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                                        break;
                                }
                                // The client is disconnected after any status, including ones the
                                // switch does not handle.
                                client.disconnect();
                            }
                        });
                    }
                } else {
                    if (bleScanner.isScanning()) {
                        bleScanner.stop();
                    }
                    bleScanner.getAdapter().disable();
                }
            }
            updateHint();
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters from every manager it may have registered with, and drops the scanner
        // callback so no results reach a destroyed fragment.
        if(scanners != null) {
            for (BaseCommunicationManager comm : scanners) {
                if(comm != null) {
                    comm.unregisterConnectionListener(this);
                }
            }
        }
        if (bleScanner != null) {
            bleScanner.stop();
            bleScanner.setCallback(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the hint on return, for example after the user changed permissions or location
        // settings elsewhere.
        updateHint();
    }
}
