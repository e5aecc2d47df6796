package com.galrelin.stubs;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Part of the Android stand-in (see AndroidHost): the phone the app runs on has Bluetooth LE, from
 * before the Application starts, as a real phone does (Robolectric's has none until a run sets it).
 * Named in src/test/resources/robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PhoneFeatures extends ShadowApplicationPackageManager {
	@Implementation
	@Override
	protected boolean hasSystemFeature(String name) {
		return PackageManager.FEATURE_BLUETOOTH_LE.equals(name) || super.hasSystemFeature(name);
	}
}
