/*
 * Runs the product registration form for a connected device. onCreate binds the preference fields
 * and shows placeholders; onResume asks the account service for owner data and the connected
 * device for its info, which in turn triggers requests for the activation date and for any earlier
 * registration of this product. Three flags record the answers so far, and updateEnablement uses
 * them to decide which fields and the submit entry the user may touch. The submit handler checks
 * every field in order, builds a ProductRegistration and sends it, and notifies the listener when
 * the server answers.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.model.DeviceInfo;
import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.common.networking.ResponseCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.networking.login.RegisterAccountActivity;
import com.galrelin.common.ui.preferences.DatePreference;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.common.util.StringUtils;
import com.galrelin.nitroxbuddy.AccountService;
import com.galrelin.nitroxbuddy.AccountService.ProductRegistration;
import com.galrelin.nitroxbuddy.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class ProductRegistrationFragment extends PreferenceFragment {

	/**
	 * Lets the host react when a registration request gets a server reply, whether new or already
	 * done.
	 */
	public interface RegistrationListener {
		public void onRegistrationComplete();
	}
	
	/**
	 * May stay null; the success path checks it before calling.
	 */
	private RegistrationListener registrationListener;
	
	private Preference productNamePref;
	
	private Preference uidPref;
	
	private Preference upcPref;
	
	private Preference activationTimePref;
	
	/**
	 * Holds the purchase date as a Clock; submit refuses to proceed while it is null.
	 */
	private DatePreference purchaseTimePref;
	
	private EditTextPreference storeNamePref;
	
	private EditTextPreference storeAddressPref;
	
	private EditTextPreference storeCityPref;
	
	private EditTextPreference storeZipPref;
	
	private EditTextPreference storeStatePref;
	
	private EditTextPreference storeCountryPref;
	
	private EditTextPreference storeWebsitePref;
	
	private EditTextPreference ownerFirstNamePref;
	
	private EditTextPreference ownerLastNamePref;
	
	private EditTextPreference ownerAddressPref;
	
	private EditTextPreference ownerCityPref;
	
	private EditTextPreference ownerZipPref;
	
	private EditTextPreference ownerStatePref;
	
	private EditTextPreference ownerCountryPref;
	
	private EditTextPreference ownerEmailPref;
	
	private Preference submitPref;
	
	/**
	 * True when the product was found registered or no user is logged in; it disables every
	 * editable field and the submit entry.
	 */
	private boolean alreadySubmitted;
	
	/**
	 * Set once the owner request answers, success or error; until then owner fields stay disabled.
	 */
	private boolean ownerLoaded;
	
	/**
	 * Set once the product lookup answers; submit stays disabled until this and ownerLoaded are
	 * both true.
	 */
	private boolean productLoaded;
	
	/**
	 * Latest info from the device, needed by submit for the unique id and bar code.
	 */
	private DeviceInfo deviceInfo;
	
	/**
	 * Filled by the activation callback; submit reports the activation field as missing while it
	 * is null.
	 */
	private Clock activationDate;
	
	/**
	 * The manager chosen in onResume, or null when no device is connected; onPause uses it to
	 * unregister.
	 */
	private BaseCommunicationManager communicationManager;
	
	public void setRegistrationListener(final RegistrationListener listener) {
		this.registrationListener = listener;
	}	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findPreference below depends on keys defined in this XML resource; a renamed key
		// would give null and fail at the setEnabled or setSummary calls.
		addPreferencesFromResource(R.xml.prefs_product_registration);

		productNamePref = (Preference) findPreference("product_reg.product_name");
		uidPref = (Preference) findPreference("product_reg.uid");
		upcPref = (Preference) findPreference("product_reg.upc");
		activationTimePref = (Preference) findPreference("product_reg.activation_time");
		purchaseTimePref = (DatePreference) findPreference("product_reg.purcahse_time");
		storeNamePref = (EditTextPreference) findPreference("product_reg.store.name");
		storeAddressPref = (EditTextPreference) findPreference("product_reg.store.address");
		storeCityPref = (EditTextPreference) findPreference("product_reg.store.city");
		storeZipPref = (EditTextPreference) findPreference("product_reg.store.zip");
		storeStatePref = (EditTextPreference) findPreference("product_reg.store.state");
		storeCountryPref = (EditTextPreference) findPreference("product_reg.store.country");
		storeWebsitePref = (EditTextPreference) findPreference("product_reg.store.website");
		ownerFirstNamePref = (EditTextPreference) findPreference("product_reg.owner.name_first");
		ownerLastNamePref = (EditTextPreference) findPreference("product_reg.owner.name_last");
		ownerAddressPref = (EditTextPreference) findPreference("product_reg.owner.address");
		ownerCityPref = (EditTextPreference) findPreference("product_reg.owner.city");
		ownerZipPref = (EditTextPreference) findPreference("product_reg.owner.zip");
		ownerStatePref = (EditTextPreference) findPreference("product_reg.owner.state");
		ownerCountryPref = (EditTextPreference) findPreference("product_reg.owner.country");
		ownerEmailPref = (EditTextPreference) findPreference("product_reg.owner.email");
		submitPref = (Preference) findPreference("product_reg.submit");

		// Product fields only show device data and stay disabled; updateEnablement never turns
		// them on.
		productNamePref.setEnabled(false);
		uidPref.setEnabled(false);
		upcPref.setEnabled(false);
		activationTimePref.setEnabled(false);
		
		// Owner fields stay locked until the owner request has answered.
		ownerFirstNamePref.setEnabled(false);
		ownerLastNamePref.setEnabled(false);
		ownerAddressPref.setEnabled(false);
		ownerCityPref.setEnabled(false);
		ownerZipPref.setEnabled(false);
		ownerStatePref.setEnabled(false);
		ownerCountryPref.setEnabled(false);
		ownerEmailPref.setEnabled(false);
		
		alreadySubmitted = false;
		ownerLoaded = false;
		productLoaded = false;
		
		// Placeholders until the device info and activation date arrive.
		productNamePref.setSummary(R.string.connecting);
		uidPref.setSummary(R.string.connecting);
		upcPref.setSummary(R.string.connecting);
		activationTimePref.setSummary(R.string.connecting);
		
		// Calling the change listener directly shows the values already saved for these fields as
		// their summaries.
		preferenceChangeListener.onPreferenceChange(purchaseTimePref, purchaseTimePref.getDate());
		preferenceChangeListener.onPreferenceChange(storeNamePref, storeNamePref.getText());
		preferenceChangeListener.onPreferenceChange(storeAddressPref, storeAddressPref.getText());
		preferenceChangeListener.onPreferenceChange(storeCityPref, storeCityPref.getText());
		preferenceChangeListener.onPreferenceChange(storeZipPref, storeZipPref.getText());
		preferenceChangeListener.onPreferenceChange(storeStatePref, storeStatePref.getText());
		preferenceChangeListener.onPreferenceChange(storeCountryPref, storeCountryPref.getText());
		preferenceChangeListener.onPreferenceChange(storeWebsitePref, storeWebsitePref.getText());
		
		ownerFirstNamePref.setSummary(R.string.connecting);
		ownerLastNamePref.setSummary(R.string.connecting);
		ownerAddressPref.setSummary(R.string.connecting);
		ownerCityPref.setSummary(R.string.connecting);
		ownerZipPref.setSummary(R.string.connecting);
		ownerStatePref.setSummary(R.string.connecting);
		ownerCountryPref.setSummary(R.string.connecting);
		ownerEmailPref.setSummary(R.string.connecting);
	
		purchaseTimePref.setOnPreferenceChangeListener(preferenceChangeListener);
		storeNamePref.setOnPreferenceChangeListener(preferenceChangeListener);
		storeAddressPref.setOnPreferenceChangeListener(preferenceChangeListener);
		storeCityPref.setOnPreferenceChangeListener(preferenceChangeListener);
		storeZipPref.setOnPreferenceChangeListener(preferenceChangeListener);
		storeStatePref.setOnPreferenceChangeListener(preferenceChangeListener);
		storeCountryPref.setOnPreferenceChangeListener(preferenceChangeListener);
		storeWebsitePref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerFirstNamePref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerLastNamePref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerAddressPref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerCityPref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerZipPref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerStatePref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerCountryPref.setOnPreferenceChangeListener(preferenceChangeListener);
		ownerEmailPref.setOnPreferenceChangeListener(preferenceChangeListener);
		
		// Without a login the form cannot load owner data; the login screen is opened if it can be
		// resolved, and the toast is shown either way.
		if (!AccountService.getInstance().isLoggedIn()) {
			final Intent intent = new Intent(getActivity(), LoginActivity.class);
			if (ActivityHelper.isIntentAvailable(getActivity(), intent)) {
				LoginActivity.loginHandler = AccountService.getInstance();
				LoginActivity.registerActivity = RegisterAccountActivity.class;
				getActivity().startActivity(intent);
			}
			ActivityHelper.showToast(getActivity(), R.string.toast_error_registration_login);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the callbacks registered in onResume so device answers no longer reach a paused
		// screen; each onResume registers them again.
		if (communicationManager != null) {
			communicationManager.unregisterDeviceInfoListener(deviceCallback);
			communicationManager.unregisterActivationDateListener(activationCallback);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A logged-in user gets a fresh owner request, and the submit state is reset until the
		// answers come back.
		if (AccountService.getInstance().isLoggedIn()) {
			AccountService.getInstance().requestOwnerInformation(ownerInfoCallback);
			alreadySubmitted = false;
			// The product lookup is made again too (after the device info), so an earlier answer no longer counts.
			productLoaded = false;
			submitPref.setSummary("");
		} else {
			// Not logged in: the form is treated as read-only, and since ownerLoaded never becomes
			// true here, submit stays disabled.
			alreadySubmitted = true;
			submitPref.setSummary(R.string.pref_register_submit_login);
			updateEnablement();
		}
		
		// The Nitrox manager is preferred when both are connected.
		if (NitroxBuddyCommunicationManager.getInstance() != null && NitroxBuddyCommunicationManager.getInstance().isConnected()) {
			communicationManager = NitroxBuddyCommunicationManager.getInstance();
		} else if (CooTwoCommunicationManager.getInstance() != null && CooTwoCommunicationManager.getInstance().isConnected()) {
			communicationManager = CooTwoCommunicationManager.getInstance();
		} else {
			communicationManager = null;
			ActivityHelper.showToast(getActivity(), R.string.toast_error_registration_no_buddy);
		}
		
		if (communicationManager != null) {
			communicationManager.registerDeviceInfoListener(deviceCallback);
			communicationManager.registerActivationDateListener(activationCallback);
			// Starts the chain: device info, then activation date and product lookup from within
			// its callback.
			communicationManager.requestDeviceInfo();
		}
		
		submitPref.setOnPreferenceClickListener(submitClickListener);
		// Disabled on every resume; only updateEnablement can turn it back on once both answers
		// are in.
		submitPref.setEnabled(false);
		
		
	}
	
	private BaseCommunicationManager.DeviceInfoListener deviceCallback = new BaseCommunicationManager.DeviceInfoListener() {
		
		@Override
		public void onDeviceInfoUpdated(final DeviceInfo deviceInfo) {
			ProductRegistrationFragment.this.deviceInfo = deviceInfo;
			
			ProductRegistrationFragment.this.upcPref.setSummary(deviceInfo.upc);
			ProductRegistrationFragment.this.uidPref.setSummary(deviceInfo.uid);
			ProductRegistrationFragment.this.productNamePref.setSummary(deviceInfo.productName);
			
			// The activation date is requested only while the link is still up; otherwise
			// activationDate stays null and submit will report it missing.
			if (communicationManager.isConnected()) {
				communicationManager.requestActivationDate();
			}
			
			// Colons are stripped from the uid before the lookup, so " 01:02:03 " becomes
			// "010203", the same form submit sends.
			final String uid = deviceInfo.uid.trim().replaceAll(":", "");
			final String upc = deviceInfo.upc.trim();
			AccountService.getInstance().requestProductInfo(uid, upc, ProductRegistrationFragment.this.productInfoCallback);
		}
	};
	
	private BaseCommunicationManager.ActivationDateListener activationCallback = new BaseCommunicationManager.ActivationDateListener() {
		
		@Override
		public void onActivationDate(final Clock activationDate) {
			ProductRegistrationFragment.this.activationDate = activationDate;
			
			final SimpleDateFormat format = (SimpleDateFormat) DateFormat.getMediumDateFormat(ProductRegistrationFragment.this.getActivity());
			ProductRegistrationFragment.this.activationTimePref.setSummary(activationDate.format(format));
		}
	};
	
	private ResponseCallback<List<String>> productInfoCallback = new ResponseCallback<List<String>>() {
		
		@Override
		public void onError(final String errorMessage) {
			ProductRegistrationFragment.this.productLoaded = true;
			updateEnablement();
		}
		
		
		@Override
		public void onSuccess(final List<String> productInfo) {
			// A full record means the product has been registered before
			if (productInfo != null && productInfo.size() == 8) {
				final Clock purchaseDate;
				try {
					// A purchase date that fails to parse returns here, before productLoaded is
					// set, so submit stays disabled until the next resume.
					purchaseDate = new Clock(productInfo.get(0), "yyyy-MM-dd HH:mm:ss");
				} catch (ParseException e) {
					return;
				}
				
				// Goes through the change listener only to format the date as a summary; the
				// preference's stored date is not changed.
				ProductRegistrationFragment.this.preferenceChangeListener.onPreferenceChange(ProductRegistrationFragment.this.purchaseTimePref, purchaseDate);
				// Store values are shown as summaries only; the editable text of these fields is
				// not changed.
				ProductRegistrationFragment.this.storeNamePref.setSummary(productInfo.get(1));
				ProductRegistrationFragment.this.storeAddressPref.setSummary(productInfo.get(2));
				ProductRegistrationFragment.this.storeCityPref.setSummary(productInfo.get(3));
				ProductRegistrationFragment.this.storeZipPref.setSummary(productInfo.get(4));
				ProductRegistrationFragment.this.storeStatePref.setSummary(productInfo.get(5));
				ProductRegistrationFragment.this.storeCountryPref.setSummary(productInfo.get(6));
				ProductRegistrationFragment.this.storeWebsitePref.setSummary(productInfo.get(7));
								
				ProductRegistrationFragment.this.alreadySubmitted = true;
				ProductRegistrationFragment.this.submitPref.setSummary(R.string.pref_register_submit_already);
			} 
			
			ProductRegistrationFragment.this.productLoaded = true;
			updateEnablement();
		}
	};
	
	private ResponseCallback<List<String>> ownerInfoCallback = new ResponseCallback<List<String>>() {
		
		@Override
		public void onError(final String errorMessage) {
			ActivityHelper.showToast(getActivity(), R.string.toast_error_registration_no_owner);

			ProductRegistrationFragment.this.ownerFirstNamePref.setSummary("");
			ProductRegistrationFragment.this.ownerLastNamePref.setSummary("");
			ProductRegistrationFragment.this.ownerAddressPref.setSummary("");
			ProductRegistrationFragment.this.ownerCityPref.setSummary("");
			ProductRegistrationFragment.this.ownerZipPref.setSummary("");
			ProductRegistrationFragment.this.ownerStatePref.setSummary("");
			ProductRegistrationFragment.this.ownerCountryPref.setSummary("");
			ProductRegistrationFragment.this.ownerEmailPref.setSummary("");
			
			ProductRegistrationFragment.this.ownerLoaded = true;
			updateEnablement();
		}
		
		@Override
		public void onSuccess(final List<String> ownerInfo) {
			// The list is read as first name, last name, address, city, zip, state, country and
			// email, so it needs at least eight entries.
			ProductRegistrationFragment.this.ownerFirstNamePref.setSummary(ownerInfo.get(0));
			ProductRegistrationFragment.this.ownerLastNamePref.setSummary(ownerInfo.get(1));
			ProductRegistrationFragment.this.ownerAddressPref.setSummary(ownerInfo.get(2));
			ProductRegistrationFragment.this.ownerCityPref.setSummary(ownerInfo.get(3));
			ProductRegistrationFragment.this.ownerZipPref.setSummary(ownerInfo.get(4));
			ProductRegistrationFragment.this.ownerStatePref.setSummary(ownerInfo.get(5));
			ProductRegistrationFragment.this.ownerCountryPref.setSummary(ownerInfo.get(6));
			ProductRegistrationFragment.this.ownerEmailPref.setSummary(ownerInfo.get(7));

			// Setting the text as well as the summary makes these values available to submit,
			// which reads getText.
			ProductRegistrationFragment.this.ownerFirstNamePref.setText(ownerInfo.get(0));
			ProductRegistrationFragment.this.ownerLastNamePref.setText(ownerInfo.get(1));
			ProductRegistrationFragment.this.ownerAddressPref.setText(ownerInfo.get(2));
			ProductRegistrationFragment.this.ownerCityPref.setText(ownerInfo.get(3));
			ProductRegistrationFragment.this.ownerZipPref.setText(ownerInfo.get(4));
			ProductRegistrationFragment.this.ownerStatePref.setText(ownerInfo.get(5));
			ProductRegistrationFragment.this.ownerCountryPref.setText(ownerInfo.get(6));
			ProductRegistrationFragment.this.ownerEmailPref.setText(ownerInfo.get(7));

			ProductRegistrationFragment.this.ownerLoaded = true;
			updateEnablement();
		}	
	};	
	
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(final Preference preference, final Object obj) {
			if (obj instanceof Clock) {
				final Clock clock = (Clock) obj;
				final SimpleDateFormat format = (SimpleDateFormat) DateFormat.getMediumDateFormat(ProductRegistrationFragment.this.getActivity());
				preference.setSummary(clock.format(format));
			} else if (obj != null) {
				preference.setSummary(obj.toString());
			} else {
				preference.setSummary("");
			}
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener submitClickListener = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			// Stays false on every path, since showMissingField returns false and the sending
			// branch does not change it.
			boolean handled = false;
			
			final ProductRegistration registration = new ProductRegistration();
			
			// Checks run in a fixed order: activation date, device info, purchase date, then each
			// text field; only the first missing one is reported.
			if (activationDate == null) {
				handled = showMissingField("Device Activation");
			} else {
				registration.activationDate = activationDate;
				if (deviceInfo == null) {
					handled = showMissingField("Device Information");
				} else {
					registration.uniqueId = deviceInfo.uid.trim();
					// Removes every colon, so "AA:BB:CC" becomes "AABBCC".
					while (registration.uniqueId.contains(":")) {
						registration.uniqueId = registration.uniqueId.replace(":", ""); 
					}
					registration.barCode = deviceInfo.upc.trim();
					
					if (purchaseTimePref.getDate() == null) {
						handled = showMissingField(purchaseTimePref.getTitle().toString());
					} else {
						registration.purchaseDate = purchaseTimePref.getDate();
						
						// The && chain short-circuits, so checking stops at the first empty field
						// and only that one gets a toast.
						if (checkPreference(storeNamePref) && checkPreference(storeAddressPref) &&
								checkPreference(storeCityPref) && checkPreference(storeZipPref) &&
								checkPreference(storeStatePref) && checkPreference(storeCountryPref) &&
								checkPreference(storeWebsitePref) && checkPreference(ownerFirstNamePref) &&
								checkPreference(ownerLastNamePref) && checkPreference(ownerAddressPref) &&
								checkPreference(ownerCityPref) && checkPreference(ownerZipPref) &&
								checkPreference(ownerStatePref) && checkPreference(ownerCountryPref) &&
								checkPreference(ownerEmailPref)) {
							
							registration.address = ownerAddressPref.getText();
							registration.city = ownerCityPref.getText();
							registration.country = ownerCountryPref.getText();
							registration.email = ownerEmailPref.getText();
							registration.firstName = ownerFirstNamePref.getText();
							registration.lastName = ownerLastNamePref.getText();
							registration.state = ownerStatePref.getText();
							registration.zip = ownerZipPref.getText();
							
							registration.storeAddress = storeAddressPref.getText();
							registration.storeCity = storeCityPref.getText();
							registration.storeCountry = storeCountryPref.getText();
							registration.storeName = storeNamePref.getText();
							registration.storeState = storeStatePref.getText();
							registration.storeWebsite = storeWebsitePref.getText();
							registration.storeZip = storeZipPref.getText();
							
							// The progress dialog is dismissed again in either branch of
							// registerCallback.
							ProgressDialogHelper.show(getActivity());
							AccountService.getInstance().registerProduct(registration, registerCallback);
						} 
					}
				}
			}
			
			return handled;
		}
		
		// Returns true for a non-empty field; otherwise shows the missing-field toast with the
		// field's title and returns false.
		private boolean checkPreference(final EditTextPreference pref) {
			if (StringUtils.isEmpty(pref.getText())) {
				return showMissingField(pref.getTitle().toString());
			}
			return true;
		}
		
		private boolean showMissingField(final String fieldName) {
			// The field name is placed into the localized message through the string's format
			// specifier.
			final String message = String.format(ProductRegistrationFragment.this.getString(R.string.toast_error_registration_field_missing), fieldName);
			ActivityHelper.showToastMessage(ProductRegistrationFragment.this.getActivity(), message);
			return false;
		}
	};
	
	/**
	 * Declared with a raw ResponseCallback, so onSuccess receives an Object and casts it to String
	 * before handling.
	 */
	private ResponseCallback<String> registerCallback = new ResponseCallback() {

		@Override
		public void onSuccess(final Object obj) {
			onResponse((String) obj);
		}

		@Override
		public void onError(final String errorMessage) {
			ProgressDialogHelper.dismiss();
			ActivityHelper.showToastMessage(ProductRegistrationFragment.this.getActivity(), errorMessage);
		}

		public void onResponse(final String response) {
			ProgressDialogHelper.dismiss();
			// A reply starting with "in_use" means the product was already registered; any other
			// reply counts as completed, and the listener is notified in both cases.
			if (response.startsWith("in_use")) {
				ActivityHelper.showToast(ProductRegistrationFragment.this.getActivity(), R.string.toast_error_registration_already_done);
			} else {
				ActivityHelper.showToast(ProductRegistrationFragment.this.getActivity(), R.string.toast_registration_completed);				
			}
			
			if (registrationListener != null) {
				registrationListener.onRegistrationComplete();
			}		
		}
	};
	
	/**
	 * Applies the three flags: editable fields follow !alreadySubmitted, owner fields change only
	 * after the owner answer, and submit only after both answers.
	 */
	private void updateEnablement() {
		final boolean enabled = !alreadySubmitted;
		
		if (ownerLoaded) {
			ownerFirstNamePref.setEnabled(enabled);
			ownerLastNamePref.setEnabled(enabled);
			ownerAddressPref.setEnabled(enabled);
			ownerCityPref.setEnabled(enabled);
			ownerZipPref.setEnabled(enabled);
			ownerStatePref.setEnabled(enabled);
			ownerCountryPref.setEnabled(enabled);
			ownerEmailPref.setEnabled(enabled);
		}
		
		purchaseTimePref.setEnabled(enabled);
		storeNamePref.setEnabled(enabled);
		storeAddressPref.setEnabled(enabled);
		storeCityPref.setEnabled(enabled);
		storeZipPref.setEnabled(enabled);
		storeStatePref.setEnabled(enabled);
		storeCountryPref.setEnabled(enabled);
		storeWebsitePref.setEnabled(enabled);
		
		// Submitting is only possible once both product and owner data have been answered
		if (productLoaded && ownerLoaded) {
			submitPref.setEnabled(enabled);
		}
	}
}
