/*
 * Hosts an editable SignatureView with Clear, Cancel and OK buttons and returns the drawn
 * Signature as a Parcelable extra; the same key keeps the drawing in the saved state across
 * restarts.
 */
package com.galrelin.common.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galrelin.common.ui.Signature;
import com.galrelin.common.ui.widgets.SignatureView;
import com.galrelin.nitroxbuddy.R;

/**
 * Lets the user sign with a finger. OK returns RESULT_OK with the Signature in EXTRA_SIGNATURE;
 * OK on a blank pad, like Cancel, returns RESULT_CANCELED.
 */
public class SignatureEntryActivity extends BaseActivity {

	/**
	 * Used both as the result extra and as the saved-state key.
	 */
	public static final String EXTRA_SIGNATURE = "com.galrelin.common.widges.EXTRA_SIGNATURE";

	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_activity_signature_entry);

		signatureView = (SignatureView) findViewById(R.id.ui_signature_pad);
		signatureView.setEditable(true);
		if (savedInstanceState != null) {
			// Puts back the drawing saved by onSaveInstanceState, which is whatever getSignature
			// returned at that time.
			signatureView.setSignature((Signature) savedInstanceState.getParcelable(EXTRA_SIGNATURE));
		}

		findViewById(R.id.ui_signature_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.setSignature(null);
			}
		});
		findViewById(R.id.ui_signature_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.ui_signature_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Signature signature = signatureView.getSignature();
				// An empty or null signature counts as no signature, so the caller is never sent a
				// blank one with RESULT_OK.
				if (signature != null && !signature.isEmpty()) {
					setResult(RESULT_OK, new Intent().putExtra(EXTRA_SIGNATURE, signature));
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here so that a rotation or restart keeps the strokes drawn so far.
		outState.putParcelable(EXTRA_SIGNATURE, signatureView.getSignature());
	}
}
