package com.galrelin.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine (not a test): Robolectric stands in for the phone. It starts the
 * stand-in web service, puts both stand-in analyzers in reach of a scan, starts the app the way
 * Android does (the Application and the launcher activity from the manifest) and saves what the
 * screen shows as target/app-start.png, then with the drawer opened as target/app-start-drawer.png,
 * printing their paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static DrawerLayout findDrawer(View view) {
		if (view instanceof DrawerLayout) {
			return (DrawerLayout) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				DrawerLayout found = findDrawer(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void save(View screen, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(path).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(png);
	}

	@Test
	public void start() throws Exception {
		AccountServerStub web = new AccountServerStub();
		web.start();
		StandInAnalyzer.cooTwo("00:11:22:33:44:01").install();
		StandInAnalyzer.nitroxBuddy("00:11:22:33:44:02").install();
		try {
			Activity activity = AndroidHost.launch().get();
			View screen = activity.getWindow().getDecorView();
			save(screen, "target/app-start.png");
			// Then the launcher's drawer opened, as a user's first swipe does, with its entries over the log list.
			DrawerLayout drawer = findDrawer(screen);
			if (drawer != null) {
				drawer.openDrawer(GravityCompat.START, false);
				AndroidHost.idle();
				save(screen, "target/app-start-drawer.png");
			}
		} finally {
			AndroidHost.stop();
			web.stop();
		}
	}
}
