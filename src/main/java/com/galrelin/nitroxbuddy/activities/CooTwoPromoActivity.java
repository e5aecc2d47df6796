/*
 * Hosts the CooTwo promotion fragment as the single fragment of the activity.
 */
package com.galrelin.nitroxbuddy.activities;

import android.app.Fragment;

import com.galrelin.common.ui.activities.SingleFragmentActivity;
import com.galrelin.nitroxbuddy.fragments.CooTwoPromoFragment;

public class CooTwoPromoActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return createPromoFragment();
	}

	/**
	 * Create the promo fragment
	 */
	protected CooTwoPromoFragment createPromoFragment() {
		// A new fragment is built on each call.
		return new CooTwoPromoFragment();
	}
}
