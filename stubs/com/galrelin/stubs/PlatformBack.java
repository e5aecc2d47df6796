package com.galrelin.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the Android stand-in (see AndroidHost): Robolectric's Activity.onBackPressed only finishes
 * the activity; this runs the platform's own, which pops the fragment back stack first, as a phone
 * does. Named in src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class PlatformBack extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected void onBackPressed() {
		reflector(Back.class, activity).onBackPressed();
	}

	@ForType(Activity.class)
	interface Back {
		@Direct
		void onBackPressed();
	}
}
