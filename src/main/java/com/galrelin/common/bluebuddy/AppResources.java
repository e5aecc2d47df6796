/*
 * Copies the app's generated resource ids into static int fields, grouped by resource kind in
 * nested classes, so code in this package can write AppResources.Ids.list and the like instead of
 * importing the app's R. CheckableLogAdapter, for one, finds its row views through Ids. Each field
 * takes its R value when its nested class is first initialized. The fields are not final, so they
 * are not constant expressions and cannot be used as case labels in a switch.
 */
package com.galrelin.common.bluebuddy;

import com.galrelin.nitroxbuddy.R;

/**
 * The app's resource ids, so the bluebuddy classes can reach the app's R.
 */
public class AppResources {
	/**
	 * View ids for findViewById. chk_selected, lbl_name and lbl_date are the three views
	 * CheckableLogAdapter looks up in each row it inflates.
	 */
	public static class Ids {
		public static int btn_bt_toggle = R.id.btn_bt_toggle;
		public static int btn_scan = R.id.btn_scan;
		public static int chk_selected = R.id.chk_selected;
		public static int empty = R.id.empty;
		public static int img_icon = R.id.img_icon;
		public static int label_rescan = R.id.label_rescan;
		public static int lbl_addr = R.id.lbl_addr;
		public static int lbl_date = R.id.lbl_date;
		public static int lbl_lastSeen = R.id.lbl_lastSeen;
		public static int lbl_name = R.id.lbl_name;
		public static int lbl_rssi = R.id.lbl_rssi;
		public static int lbl_text = R.id.lbl_text;
		public static int list = R.id.list;
		public static int menuitem_unpair_all = R.id.menuitem_unpair_all;
	}

	/**
	 * Drawable ids, each read from R.drawable under the same name. A drawable renamed or removed
	 * in the app makes this class fail to compile until it is changed here too.
	 */
	public static class Drawables {
		public static int ic_action_help_light = R.drawable.ic_action_help_light;
		public static int ic_computer_bluebuddy_128 = R.drawable.ic_computer_bluebuddy_128;
		public static int ic_computer_cootwo_128 = R.drawable.ic_computer_cootwo_128;
		public static int ic_computer_dcbuddy_128 = R.drawable.ic_computer_dcbuddy_128;
		public static int ic_computer_maxtec_128 = R.drawable.ic_computer_maxtec_128;
		public static int ic_computer_monox_128 = R.drawable.ic_computer_monox_128;
		public static int ic_computer_nitroxbuddy2_128 = R.drawable.ic_computer_nitroxbuddy2_128;
		public static int ic_computer_nitroxbuddy_128 = R.drawable.ic_computer_nitroxbuddy_128;
		public static int ic_computer_sdb_128 = R.drawable.ic_computer_sdb_128;
		public static int ic_computer_techbuddy_128 = R.drawable.ic_computer_techbuddy_128;
		public static int ic_notification_bb = R.drawable.ic_notification_bb;
		public static int ic_notification_computer_bluebuddy = R.drawable.ic_notification_computer_bluebuddy;
		public static int ic_notification_computer_maxtec = R.drawable.ic_notification_computer_maxtec;
		public static int ic_notification_computer_techbuddy = R.drawable.ic_notification_computer_techbuddy;
		public static int ic_notification_maxtec = R.drawable.ic_notification_maxtec;
		public static int ic_notification_nitroxbuddy = R.drawable.ic_notification_nitroxbuddy;
		public static int ic_notification_smart_dive_buddy = R.drawable.ic_notification_smart_dive_buddy;
	}

	/**
	 * String resource ids, not text. Pass them to Context.getString or to setText(int), which look
	 * up the string.
	 */
	public static class Strings {
		public static int dialog_confirm_unpair_all_message = R.string.dialog_confirm_unpair_all_message;
		public static int dialog_confirm_unpair_all_yes = R.string.dialog_confirm_unpair_all_yes;
		public static int dialog_confirm_unpair_one = R.string.dialog_confirm_unpair_one;
		public static int dialog_confirm_unpair_one_message = R.string.dialog_confirm_unpair_one_message;
		public static int dialog_confirm_unpair_one_yes = R.string.dialog_confirm_unpair_one_yes;
		public static int dialog_confirm_unpair_title = R.string.dialog_confirm_unpair_title;
		public static int dialog_rationale_bluetooth_scan = R.string.dialog_rationale_bluetooth_scan;
		public static int disconnect = R.string.disconnect;
		public static int lbl_notify_connected = R.string.lbl_notify_connected;
		public static int lbl_notify_data_cootwo_highres = R.string.lbl_notify_data_cootwo_highres;
		public static int lbl_notify_data_cootwo_lowres = R.string.lbl_notify_data_cootwo_lowres;
		public static int lbl_notify_data_error = R.string.lbl_notify_data_error;
		public static int lbl_scan_adapter_hint = R.string.lbl_scan_adapter_hint;
		public static int lbl_scan_location_services_hint = R.string.lbl_scan_location_services_hint;
		public static int lbl_scan_permission_hint = R.string.lbl_scan_permission_hint;
		public static int lbl_scan_rescan_hint = R.string.lbl_scan_rescan_hint;
		public static int scanning = R.string.scanning;
		public static int title_scan = R.string.title_scan;
		public static int title_scan_rssi = R.string.title_scan_rssi;
	}

	/**
	 * Layout ids to inflate. CheckableLogAdapter inflates whatever row layout its caller passes
	 * in, not one of these directly.
	 */
	public static class Layouts {
		public static int fragment_device_list = R.layout.fragment_device_list;
		public static int fragment_scan = R.layout.fragment_scan;
		public static int fragment_scan_connected = R.layout.fragment_scan_connected;
		public static int list_device = R.layout.list_device;
		public static int list_scanning = R.layout.list_scanning;
		public static int list_scanresult = R.layout.list_scanresult;
	}

	/**
	 * Menu resource id, for use with a MenuInflater.
	 */
	public static class Menus {
		public static int menu_device_list = R.menu.menu_device_list;
	}
}
