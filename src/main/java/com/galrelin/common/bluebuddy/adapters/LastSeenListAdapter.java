/*
 * Lists remembered devices with the most recently seen first, showing a display name, address,
 * last-seen date and an icon chosen by device name. The order lives in the private devices list.
 * rebuildVisible copies that list whole into the ArrayAdapter's own list and sends one change
 * notification. add goes through insertSorted and clear empties both lists, so the two stay equal.
 * This lets getView read the private list by position.
 */
package com.galrelin.common.bluebuddy.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.AppResources;
import com.galrelin.common.bluebuddy.codec.ManufacturerDataType;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LastSeenListAdapter extends ArrayAdapter {

    private Context context;
    private List<DeviceRecord> devices = null;
    private int layoutResId;

    /**
     * insertSorted runs here before context is assigned, so its null check skips the per-record
     * rebuild. The single rebuildVisible after the loop fills the shown list once. The context
     * must be an Activity for getView's cast.
     */
    public LastSeenListAdapter(Context context, int resourceId, DeviceRecord[] devices) {
        super(context, resourceId, new ArrayList<DeviceRecord>());

        this.devices = new ArrayList<>();
        for (DeviceRecord device : devices) {
            this.insertSorted(device);
        }
        this.layoutResId = resourceId;
        this.context = context;

        this.rebuildVisible();
    }

    /**
     * Notification is off during the clear and refill, so the ListView sees one change instead of
     * one per row.
     */
    private void rebuildVisible() {
        super.setNotifyOnChange(false);
        super.clear();

        for (int i = 0; i < this.devices.size(); i++) {
            super.add(devices.get(i));
        }

        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    /**
     * Orders by lastSeenMillis, largest first. The new record goes before the first older one, so
     * equal times keep arrival order. Records at 300 and 100 plus a new 200 give 300, 200, 100.
     */
    public void insertSorted(DeviceRecord device) {
        int i;
        for (i = 0; i < this.devices.size(); i++) {
            if (device.lastSeenMillis > devices.get(i).lastSeenMillis) {
                this.devices.add(i, device);
                break;
            }
        }

        // Reached only when no older record exists, including when the list is empty. After a
        // mid-list insert and break, the grown list keeps i below its size.
        if (i == this.devices.size()) {
            this.devices.add(device);
        }

        // A null context means the constructor is still running, and the constructor rebuilds once
        // at its end.
        if (this.context != null) {
            this.rebuildVisible();
        }
    }

    @Override
    public void add(Object object) {
        this.insertSorted((DeviceRecord)object);
    }

    @Override
    public void clear() {
        this.devices.clear();
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder;

        if(row != null && row.getTag() != null) {
            viewHolder = (ViewHolder)row.getTag();
        }
        else {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.addressView = (TextView)row.findViewById(AppResources.Ids.lbl_addr);
            viewHolder.nameView = (TextView)row.findViewById(AppResources.Ids.lbl_name);
            viewHolder.lastSeenView = (TextView)row.findViewById(AppResources.Ids.lbl_lastSeen);
            viewHolder.iconView = (ImageView)row.findViewById(AppResources.Ids.img_icon);

            row.setTag(viewHolder);
        }

        // Reading the private list by position matches the shown rows, because rebuildVisible
        // copies it without filtering.
        DeviceRecord device = this.devices.get(position);

        if (StringUtils.isEmpty(device.getDisplayName())) {
            viewHolder.nameView.setText("Unknown Name");
        }
        else {
            viewHolder.nameView.setText(device.getDisplayName());
        }

        if (StringUtils.isEmpty(device.address)) {
            viewHolder.addressView.setText("Unknown Address");
        }
        else {
            viewHolder.addressView.setText(device.address);
        }

        // Zero or negative times read "N/A". Other times are formatted as a long date in the
        // default locale, with no time of day.
        if (device.lastSeenMillis <= 0) {
            viewHolder.lastSeenView.setText("N/A");
        }
        else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(device.lastSeenMillis);
            viewHolder.lastSeenView.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(cal.getTime()));
        }

        // The icon follows the stored deviceName, not the display name shown above. An empty name,
        // or one not matched below, gets the generic help icon.
        if (StringUtils.isEmpty(device.deviceName)) {
            viewHolder.iconView.setImageResource(android.R.drawable.ic_menu_help);;
        }
        else if (device.deviceName.equals("GalreLin-bluebuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_bluebuddy_128);
        }
        else if (device.deviceName.equals("GalreLin-techbuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_techbuddy_128);
        }
        else if (device.deviceName.equals("maxtec dive buddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_maxtec_128);
        }
        else if (device.deviceName.equals("GalreLin-DCbuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_dcbuddy_128);
        }
        else if (device.deviceName.equals("GalreLin-SmartBuddy") || device.deviceName.equals("SmartDiveBuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_sdb_128);
        }
        else if (device.deviceName.equals("GalreLinNitroxbuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_nitroxbuddy_128);
        }
        else if (device.deviceName.equals("GalreLin-GasAnalyzer")) {
            // The first field of Gen2 scan manufacturer data picks the icon: 1 gives cootwo, 2
            // gives monox and 3 gives nitroxbuddy2. With no such data, or any other value, the
            // nitroxbuddy2 icon set here stays.
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_nitroxbuddy2_128);
            if (device.manufacturerData != null && device.manufacturerData.getType() == ManufacturerDataType.GasAnalyzerGen2Scan) {
                switch (device.manufacturerData.getField(0)) {
                    case 1: {
                        viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_cootwo_128);
                        break;
                    }
                    case 2: {
                        viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_monox_128);
                        break;
                    }
                    case 3: {
                        viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_nitroxbuddy2_128);
                        break;
                    }
                }
            }
        }
        else if (device.deviceName.equals("GalreLin-cootwo")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_cootwo_128);
        }
        else if (device.deviceName.equals("GalreLin-blueWave")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_action_help_light);
        }
        else {
            viewHolder.iconView.setImageResource(android.R.drawable.ic_menu_help);
        }
        return row;
    }

    private class ViewHolder {
        public TextView nameView;
        public TextView addressView;
        public TextView lastSeenView;
        public ImageView iconView;
    }
}
