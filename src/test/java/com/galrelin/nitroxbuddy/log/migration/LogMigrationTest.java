/*
 * Simulates an app start after an upgrade from the old log format and checks that the logs get
 * migrated. It writes a legacy index, local_logs.xml, with three log entries; two of them also get
 * a folder named by their id holding log.xml and signature.xml. It then clears the stored
 * migration state and calls the application's onCreate with AsyncTask work run inline, then drains
 * the main looper. It expects the completion toast, migration state 2 and exactly the two logs
 * that had files, each with a signature.
 */
package com.galrelin.nitroxbuddy.log.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galrelin.common.serialize.impl.FileValueWriter;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.SensorResult;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class LogMigrationTest {
	/**
	 * Appends one "log" group to the open index. With withFile it also writes a folder under the
	 * files directory, named by id, holding the serialized log and a new Signature.
	 */
	private static void legacyLog(Application app, FileValueWriter index, String id, String title, float o2, boolean withFile) throws Exception {
		Clock date = new Clock(2016, 4, 1, 10, 0, 0);
		index.beginGroup("log");
		index.writeFloat("value", o2);
		index.writeString("type", "Analysis");
		index.writeString("id", id);
		index.writeString("title", title);
		index.writeLong("date", date.getMillis());
		index.endGroup();
		// Index-only entries have no log file to migrate.
		if (!withFile) return;
		NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(new SensorResult(SensorResult.ResultStatus.Stable, 1000 * o2,
				new float[] { o2 }, new GasReading.GasType[] { GasReading.GasType.Oxygen }, 30, date), app);
		log.setMeasureType(NitroxBuddyLog.MeasureType.Analysis);
		log.setId(id);
		log.setTitle(title);
		log.setDate(date);
		GasReading reading = new GasReading();
		reading.type = GasReading.GasType.Oxygen;
		reading.value = o2;
		// One reading serves both lists, and no calibration curve is given.
		log.getProfile().setSingleData(Arrays.asList(reading), Arrays.asList(reading), null);
		File dir = new File(app.getFilesDir(), id);
		dir.mkdirs();
		FileValueWriter file = new FileValueWriter(new File(dir, "log.xml"));
		file.writeSerializable("log", log);
		file.flush();
		FileValueWriter sign = new FileValueWriter(new File(dir, "signature.xml"));
		sign.writeSerializable("signature", new Signature());
		sign.flush();
	}

	@Test
	public void nextStartMigratesLegacyLogs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileValueWriter index = new FileValueWriter(new File(app.getFilesDir(), "local_logs.xml"));
		index.beginGroup("logs");
		legacyLog(app, index, "1", "Old nitrox", 0.32f, true);
		legacyLog(app, index, "2", "Old air", 0.21f, true);
		legacyLog(app, index, "3", "No log file", 0.36f, false);
		index.endGroup();
		index.flush();
		// an install of the old version never stored the state
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("com.galrelin.nitroxbuddy.LogMigrationState").commit();
		// With the key removed the state reads as 1, the value the migration is expected to start
		// from.
		assertEquals(1, AppPreferences.getLogMigrationState(app));

		// AsyncTask background work runs on the calling thread, so it has finished when onCreate
		// returns; results posted to the main looper run at the idle call below.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) { task.run(); }
		});
		// Calling onCreate again stands in for the next start of the app.
		app.onCreate();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.toast_log_migrating_done), ShadowToast.getTextOfLatestToast());
		assertEquals(2, AppPreferences.getLogMigrationState(app));
		NitroxBuddyLog[] logs = LogManager.getInstance().getAllLogs();
		HashSet<String> titles = new HashSet<String>();
		for (NitroxBuddyLog log : logs) {
			titles.add(log.getTitle());
			assertNotNull(LogManager.getInstance().getSignature(log, app));
		}
		// Entry "3" had no folder, so only the two titles with files appear.
		assertEquals(new HashSet<String>(Arrays.asList("Old nitrox", "Old air")), titles);
	}
}
