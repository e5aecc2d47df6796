/*
 * Shows dive log entries with a check flag per row and reports which entries are checked. The
 * adapter keeps its own copy of the entries and a parallel boolean array, both indexed by
 * position. Row clicks reach the adapter only after bindListView attaches its listener to the
 * ListView. Each click flips the stored flag and the row's checkbox, and getCheckedItems reads the
 * flags back in list order.
 */
package com.galrelin.common.bluebuddy.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.AppResources;
import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.util.Clock;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists dive data entries with one check flag each; all start checked. Rows whose entry is null or
 * has sampleCount 0 are disabled and dimmed.
 */
public class CheckableLogAdapter extends ArrayAdapter<DiveData> {

    private Context context;
    private List<DiveData> items = null;
    private int layoutResId;
    private boolean[] checked;

    /**
     * Copies the entries into its own list and sizes the flag array to match, so index i in both
     * refers to the same entry. The context must be an Activity, because getView casts it to get a
     * layout inflater.
     */
    public CheckableLogAdapter(Context context, int resourceId, int textViewResourceId, List<DiveData> items) {
        super(context, resourceId, textViewResourceId, items);

        this.items = new ArrayList<>();
        this.checked = new boolean[items.size()];
        int i = 0;
        for (DiveData data : items) {
            this.items.add(data);
            this.checked[i] = true;
            i++;
        }
        // The layout getView inflates for each row is textViewResourceId, not resourceId.
        this.layoutResId = textViewResourceId;
        this.context = context;
    }

    public void setItemChecked(int position, boolean checked) {
        this.setItemChecked(position, checked, null);
    }

    /**
     * Stores the flag first. The checkbox is updated only when a row view carrying a ViewHolder
     * tag is passed in; with a null view, the box shows the new state the next time getView binds
     * that row.
     */
    protected void setItemChecked(int position, boolean checked, View view) {
        this.checked[position] = checked;
        if (view != null) {
            if (view.getTag() != null) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.checkBox.setChecked(checked);
            }
        }
    }

    public void bindListView(ListView lstview) {
        lstview.setOnItemClickListener(this.itemClickListener);
    }

    /**
     * Collects the entries whose flag is true, in list order. For example, entries A, B
     * (sampleCount 0) and C, with C clicked off, give [A, B]. B's row cannot be clicked, so its
     * flag stays true unless setItemChecked changes it.
     */
    public DiveData[] getCheckedItems() {
        ArrayList<DiveData> items = new ArrayList<DiveData>();
        for (int i = 0; i < this.items.size(); i++) {
            if (this.checked[i]) {
                items.add(this.items.get(i));
            }
        }

        return items.toArray(new DiveData[items.size()]);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggles the stored flag for the clicked position. The ListView delivers no clicks
            // for rows that isEnabled rejects.
            boolean checked = !CheckableLogAdapter.this.checked[position];
            CheckableLogAdapter.this.setItemChecked(position, checked, view);
        }
    };

    @Override
    public boolean isEnabled(int position) {
        DiveData data = this.items.get(position);
        return data != null && data.sampleCount != 0;
    }
    /**
     * Returning false makes the ListView ask isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void clear() {
        this.items.clear();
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
            viewHolder.checkBox = (CheckBox)row.findViewById(AppResources.Ids.chk_selected);
            viewHolder.nameView = (TextView)row.findViewById(AppResources.Ids.lbl_name);
            viewHolder.dateView = (TextView)row.findViewById(AppResources.Ids.lbl_date);

            // The checkbox takes neither focus nor clicks, so touches go to the row and through
            // the item click listener instead of changing the box directly.
            viewHolder.checkBox.setFocusable(false);
            viewHolder.checkBox.setClickable(false);
            row.setTag(viewHolder);
        }
        DiveData item = this.items.get(position);

        boolean disabled = false;
        if (item != null) {
            viewHolder.nameView.setText("#" + item.logNumber);
            if (item.dateTime != null) {
                viewHolder.dateView.setText(Clock.getDateFormat(this.context).format(item.dateTime.getTime()));
            }
            else {
                viewHolder.dateView.setText("");
            }
            // A sampleCount of 0 shows as checked and disabled, whatever the stored flag.
            if (item.sampleCount == 0) {
                viewHolder.checkBox.setChecked(true);
                disabled = true;
            }
        }
        else {
            disabled = true;
        }
        // Enabled rows must have their stored flag set on every bind, because a recycled row still
        // carries the previous row's checkbox state.
        if (disabled) {
            row.setAlpha(0.5f);
        }
        else {
            row.setAlpha(1f);
            viewHolder.checkBox.setChecked(this.checked[position]);
        }

        return row;
    }

    private class ViewHolder {
        public TextView nameView;
        public TextView dateView;
        public CheckBox checkBox;
    }
}
