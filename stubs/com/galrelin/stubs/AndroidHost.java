package com.galrelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the part of Android that starts an app (the host, not the app). Robolectric has
 * already created the Application named in the manifest; it records the services that the app
 * starts but does not create them. This host creates each started service as Android would, finds
 * the launcher activity from the manifest and starts it, and stops the services again at the end.
 */
public final class AndroidHost {
	private static final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

	private AndroidHost() {
	}

	/** Starts the app as the launcher does: its started services, then the launcher activity. */
	public static ActivityController<? extends Activity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
		intent.setClassName(app, found.get(0).activityInfo.name);
		return start(intent);
	}

	/** Starts the activity that an intent names, after creating the services started so far. */
	public static <T extends Activity> ActivityController<T> start(Intent intent) {
		runStartedServices();
		try {
			@SuppressWarnings("unchecked")
			Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
			activities.add(controller);
			idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Creates every service that the app has started and that does not run yet. */
	public static void runStartedServices() {
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		Intent started;
		while ((started = shadowApp.getNextStartedService()) != null) {
			try {
				Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				services.add(Robolectric.buildService(serviceClass, started).create().startCommand(0, services.size() + 1));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		idle();
	}

	/** Runs what is due on the main thread, letting a few milliseconds pass for re-posted work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Closes the activities it started, then stops the services, as Android does when the app's process ends. */
	public static void stop() {
		try {
			for (ActivityController<? extends Activity> activity : activities) {
				if (!activity.get().isDestroyed()) {
					activity.pause().stop().destroy();
				}
			}
		} finally {
			activities.clear();
			for (ServiceController<? extends Service> service : services) {
				service.destroy();
			}
			services.clear();
			idle();
		}
	}
}
