/*
 * Lists Bluetooth scan results sorted by signal strength, strongest first, with an optional
 * minimum-RSSI filter. Two lists are kept. The private devices list holds every device in sorted
 * order. The ArrayAdapter's own list holds only the rows shown, and applyFilter rebuilds it from
 * the full list after each insert or reordering update. add routes into the sorted insert and
 * clear empties both lists, which keeps them in step. getView reads from the shown list and picks
 * each row's icon from the device's Bluetooth name.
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
import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends ArrayAdapter {

    private Context context;
    private List<ScannedDevice> devices = null;
    private int layoutResId;

    /**
     * The lowest RSSI shown while filterEnabled is true; setFilter sets both fields.
     */
    private int minRssi;
    private boolean filterEnabled;

    /**
     * The superclass starts with an empty list of its own. The given array is copied in its given
     * order, without sorting, and applyFilter then fills the shown list from it.
     */
    public DeviceListAdapter(Context context, int layout, ScannedDevice[] devices) {
        super(context, layout, new ArrayList<ScannedDevice>());

        this.devices = new ArrayList<>();
        for (ScannedDevice device : devices) {
            this.devices.add(device);
        }

        this.layoutResId = layout;
        this.context = context;

        this.applyFilter();
    }

    /**
     * Notification is off while the shown list is cleared and refilled, so the ListView gets a
     * single notifyDataSetChanged at the end instead of one per row. With the filter on and
     * minRssi at -70, devices at -50, -70 and -85 show the first two, since the test is rssi >=
     * minRssi.
     */
    private void applyFilter() {
        super.setNotifyOnChange(false);
        super.clear();

        for (int i = 0; i < this.devices.size(); i++) {
            if (!filterEnabled || this.devices.get(i).rssi >= minRssi) {
                super.add(this.devices.get(i));
            }
        }
        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    /**
     * Inserts before the first device with a weaker signal, so equal values keep arrival order.
     * Inserting -60 into [-40, -60, -80] gives [-40, -60, -60 (new), -80].
     */
    public void insertSorted(ScannedDevice device) {
        int i;
        for (i = 0; i < this.devices.size(); i++) {
            if (this.devices.get(i).rssi < device.rssi) {
                this.devices.add(i, device);
                break;
            }
        }
        // i equals the size only when no weaker device was found, including when the list is
        // empty, and then the device is appended. After an insert and break, the list has grown,
        // so i stays below the size.
        if (i == devices.size()) {
            this.devices.add(device);
        }
        applyFilter();
    }

    /**
     * pos is the first index whose current RSSI is below the new value, found before the matching
     * device is changed. For [-40, -60, -80] with the -80 device rising to -50, pos is 1 and the
     * device moves there, giving [-40, -50, -60].
     */
    public void updateRssi(String address, short rssi) {
        // find the correct position
        int pos = -1;
        for (int i = 0; i < this.devices.size(); i++) {
            if (this.devices.get(i).rssi < rssi) {
                pos = i;
                break;
            }
        }

        // find the element and update it
        boolean modified = false;
        for (int i = 0; i < this.devices.size(); i++) {
            if (this.devices.get(i).address.equals(address)) {
                this.devices.get(i).rssi = rssi;

                // check if we need to reposition it
                if (i != pos) {
                    modified = true;
                    ScannedDevice device = this.devices.get(i);
                    this.devices.remove(i);
                    if (pos == -1) {
                        this.devices.add(device);
                        modified = true;
                    } else {
                        // Removing the device from an earlier index shifts later entries down by
                        // one, so the target index drops too. With -40 falling to -70 in [-40,
                        // -60, -80], pos is 2, then 1 after removal, ending as [-60, -70, -80].
                        if (pos > i) {
                            pos--;
                        }
                        this.devices.add(pos, device);
                    }
                }
            }
        }

        // Only a move calls applyFilter. A new RSSI that leaves the device in place is neither
        // refiltered nor redrawn until a later change does.
        if (modified) {
            applyFilter();
        }
    }

    /**
     * Stores the settings without rebuilding the shown list; they take effect on the next insert
     * or reordering RSSI update.
     */
    public void setFilter(boolean filterEnabled, int minRssi) {
        this.filterEnabled = filterEnabled;
        this.minRssi = minRssi;
    }

    @Override
    public void add(Object object) {
        this.insertSorted((ScannedDevice)object);
    }

    @Override
    public void clear() {
        this.devices.clear();
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DeviceViewHolder viewHolder;

        if(row != null && row.getTag() != null) {
            viewHolder = (DeviceViewHolder)row.getTag();
        }
        else {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            viewHolder = new DeviceViewHolder();
            viewHolder.addressView = (TextView)row.findViewById(AppResources.Ids.lbl_addr);
            viewHolder.nameView = (TextView)row.findViewById(AppResources.Ids.lbl_name);
            viewHolder.rssiView = (TextView)row.findViewById(AppResources.Ids.lbl_rssi);
            viewHolder.iconView = (ImageView)row.findViewById(AppResources.Ids.img_icon);

            row.setTag(viewHolder);
        }

        // position indexes the filtered shown list, not the full devices list.
        ScannedDevice device = (ScannedDevice)this.getItem(position);

        if (StringUtils.isEmpty(device.name)) {
            viewHolder.nameView.setText("Unknown Name");
        }
        else {
            viewHolder.nameView.setText(device.name);
        }

        if (StringUtils.isEmpty(device.address)) {
            viewHolder.addressView.setText("Unknown Address");
        }
        else {
            viewHolder.addressView.setText(device.address);
        }

        // An RSSI of -1 reads "N/A"; any other value is printed with a "db" suffix, as in "-67db".
        if (device.rssi == -1) {
            viewHolder.rssiView.setText("N/A");
        }
        else {
            viewHolder.rssiView.setText(String.format("%ddb", device.rssi));
        }

        // A device with no Bluetooth device object or no name gets the generic help icon, and so
        // does any name not matched below.
        if (device.device == null || device.device.getName() == null) {
            viewHolder.iconView.setImageResource(android.R.drawable.ic_menu_help);
        }
        else if (device.device.getName().equals("GalreLin-bluebuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_bluebuddy_128);
        }
        else if (device.device.getName().equals("GalreLin-techbuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_techbuddy_128);
        }
        else if (device.device.getName().equals("maxtec dive buddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_maxtec_128);
        }
        else if (device.device.getName().equals("GalreLin-DCbuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_dcbuddy_128);
        }
        else if (device.device.getName().equals("GalreLinNitroxbuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_nitroxbuddy_128);
        }
        else if (device.device.getName().equals("GalreLin-GasAnalyzer")) {
            // For this name, the icon depends on the first value of Gen2 scan manufacturer data, 1
            // to 3; without it, or for another value, the NitroxBuddy 2 icon stays.
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_nitroxbuddy2_128);
            if (device.data != null && device.data.getType() == ManufacturerDataType.GasAnalyzerGen2Scan) {
                switch (device.data.getField(0)) {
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
        else if (device.device.getName().equals("GalreLin-cootwo")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_cootwo_128);
        }
        else if (device.device.getName().equals("GalreLin-SmartBuddy") || device.device.getName().equals("SmartDiveBuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_sdb_128);
        }
        else if (device.device.getName().equals("GalreLin-SmartBuddy") || device.device.getName().equals("SmartDiveBuddy")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_computer_sdb_128);
        }
        else if (device.device.getName().equals("GalreLin-blueWave")) {
            viewHolder.iconView.setImageResource(AppResources.Drawables.ic_action_help_light);
        }
        else {
            viewHolder.iconView.setImageResource(android.R.drawable.ic_menu_help);
        }

        return row;
    }

    private class DeviceViewHolder {
        public TextView nameView;
        public TextView addressView;
        public TextView rssiView;
        public ImageView iconView;
    }
}
