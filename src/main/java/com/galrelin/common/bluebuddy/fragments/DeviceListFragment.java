/*
 * Lists paired device records gathered from one or more communication managers, and lets the user
 * unpair one device from a long-press context menu or all devices from an options menu item, each
 * after a confirmation dialog. The managers come from setDevices if it was called before onCreate,
 * otherwise from the running service instance, otherwise there are none. onCreate flattens every
 * manager's records into the adapter, and onCreateView binds that adapter and shows either the
 * list or the empty view. The dialog handlers unpair through the managers and then update the
 * adapter and both views, so they depend on onCreateView having already run.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.AppResources;
import com.galrelin.common.bluebuddy.adapters.LastSeenListAdapter;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.bluebuddy.communication.service.BlueBuddyCommsService;

import java.util.ArrayList;

public class DeviceListFragment extends Fragment {

	private View rootView;
	private ListView listView; 
	private View emptyView; 

	private LastSeenListAdapter adapter;
	
	/**
	 * Managers whose records are listed and unpaired; onCreate replaces a null value with a
	 * fallback, so it is non-null from then on.
	 */
	private BaseCommunicationManager[] devices;
	
	public DeviceListFragment() {
	}
	
	/**
	 * Only a call made before onCreate changes the initial list, because the adapter is built once
	 * there; a later call affects only the unpair handlers.
	 */
	public void setDevices(BaseCommunicationManager... theDevices) {
		this.devices = theDevices;
	}
	
	/**
	 * Handles the "unpair" context menu item: asks for confirmation, unpairs the
	 * selected device and reloads the list.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item){
		
		// Id 0 is the one item that onCreateContextMenu adds, so this branch handles its unpair
		// entry.
		if (item.getItemId() == 0) {
			
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			
			// Captured as final so the dialog callback still unpairs this row's record after the
			// menu is gone.
			final DeviceRecord device = (DeviceRecord)adapter.getItem(info.position);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(AppResources.Strings.dialog_confirm_unpair_title);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			// The device's display name fills the placeholder in the localized message format.
			alert.setMessage(String.format( getString(AppResources.Strings.dialog_confirm_unpair_one_message), device.getDisplayName()));

			alert.setNegativeButton(android.R.string.no, null);
			alert.setPositiveButton(AppResources.Strings.dialog_confirm_unpair_one_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The list is rebuilt from scratch after unpairing: each manager is asked to
					// unpair the device, and its remaining records are then re-inserted in sorted
					// order. For example, managers holding 3 and 2 records, with one of the 3
					// unpaired, leave 4 sorted rows.
					adapter.clear();
					
					for (BaseCommunicationManager registry : devices) {
						
						registry.unpair(device);
						
						DeviceRecord[] remainingDevices = registry.getDevices();
						for (int i = 0; i < remainingDevices.length; i++) {
							adapter.insertSorted(remainingDevices[i]);
						}
					}
					// The list is already visible when this dialog can open, so only the switch to
					// the empty view is needed.
					if (adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			});

			alert.show();

			return true;

		} else {
			return super.onContextItemSelected(item);
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the unpair-all item does not
		// appear.
		setHasOptionsMenu(true);
		
		// if we didn't get a manager passed into us, fall back to the service instance
		if (devices == null) {
			
			if (BlueBuddyCommsService.getInstance() != null) {
				// The service instance acts as the single manager when none was supplied.
				devices = new BaseCommunicationManager[] { BlueBuddyCommsService.getInstance() };	
			} else {
				devices = new BaseCommunicationManager[0];
			}
		}
		
		// Records from every manager are merged into one array for the adapter.
		ArrayList<DeviceRecord> allDevices = new ArrayList<DeviceRecord>();
		
		for (BaseCommunicationManager communicationManager : devices) {
			DeviceRecord[] currentDevices = communicationManager.getDevices();
			
			for (DeviceRecord deviceRecord : currentDevices) {
				allDevices.add(deviceRecord);
			}
		}
		
        // Built here rather than in onCreateView so that the view and the menus share one adapter
        // across view re-creation.
        adapter = new LastSeenListAdapter(getActivity(),
        		AppResources.Layouts.list_device,
        		allDevices.toArray(new DeviceRecord[allDevices.size()]));

        
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenuInfo menuInfo) {
		
		// only the device list gets a context menu
		if (v.getId() == AppResources.Ids.list) {
			
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			
			DeviceRecord device = (DeviceRecord)adapter.getItem(info.position);
			
			menu.setHeaderTitle(device.getDisplayName());
			// Group 0, id 0, order 0; onContextItemSelected matches on the id 0.
			menu.add(0, 0, 0, AppResources.Strings.dialog_confirm_unpair_one);
		
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(AppResources.Menus.menu_device_list, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		
		// Inflate the layout for this fragment
		rootView = inflater.inflate(AppResources.Layouts.fragment_device_list, container, false);
		listView = (ListView)rootView.findViewById(AppResources.Ids.list);
		
		emptyView = rootView.findViewById(AppResources.Ids.empty); 
		
		listView.setAdapter(adapter);
		// Enables long-press on rows, which triggers onCreateContextMenu.
		registerForContextMenu(listView);
		
		// Exactly one of the list and the empty view is left visible.
		if (adapter.getCount() == 0) {
		    listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
		}

		return rootView;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		
	// Handle item selection
		if (item.getItemId() == AppResources.Ids.menuitem_unpair_all) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(AppResources.Strings.dialog_confirm_unpair_title);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage(AppResources.Strings.dialog_confirm_unpair_all_message);

			alert.setNegativeButton(android.R.string.no, null);
			alert.setPositiveButton(AppResources.Strings.dialog_confirm_unpair_all_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each manager's record array is fetched before any unpairing, and every
					// record in it is unpaired. With no managers the loop body never runs, and the
					// list stays as shown.
					for (BaseCommunicationManager registry : devices) {
						DeviceRecord[] currentDevices = registry.getDevices();

						for (DeviceRecord device : currentDevices) {
							registry.unpair(device);

						}

						adapter.clear();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			});

			alert.show();
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}		
	}
	

}
