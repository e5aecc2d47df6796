/*
 * Draws two strokes on a SignatureView with synthetic touch events, then writes the resulting
 * Signature to a Parcel and reads it back. The parcelled copy is saved for a log through
 * LogManager and read back from the log's file. Every comparison is against the original drawing
 * with zero tolerance, so any loss along either path fails.
 */
package com.galrelin.common.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.view.MotionEvent;

import com.galrelin.common.serialize.impl.FileValueReader;
import com.galrelin.common.ui.widgets.SignatureView;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A signature drawn on the pad comes back the same from a Parcel (the entry screen's result) and from the log's file. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

	/**
	 * Compares size and every stroke's points exactly; the coordinates used are exact binary
	 * floats, so an exact match can hold through the file as well.
	 */
	private static void assertSame(Signature expected, Signature actual) {
		assertEquals(expected.getWidth(), actual.getWidth(), 0f);
		assertEquals(expected.getHeight(), actual.getHeight(), 0f);
		assertEquals(expected.getStrokes().size(), actual.getStrokes().size());
		for (int i = 0; i < expected.getStrokes().size(); i++) {
			assertArrayEquals(expected.getStrokes().get(i), actual.getStrokes().get(i), 0f);
		}
	}

	@Test
	public void aDrawnSignatureSurvivesParcelAndLogFile() {
		Context context = Robolectric.buildActivity(Activity.class).setup().get();
		SignatureView pad = new SignatureView(context, null);
		pad.setEditable(true);
		pad.layout(0, 0, 300, 100);
		// A down, a move and an up add one point each to the first stroke, which gives the flat
		// x,y array checked below; the second stroke is a down and an up at one spot and still
		// counts.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60.5f, 40.25f, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 200, 70, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 200, 70, 0));
		Signature drawn = pad.getSignature();
		assertEquals(2, drawn.getStrokes().size());
		assertArrayEquals(new float[] { 10, 10, 60.5f, 40.25f, 90, 20 }, drawn.getStrokes().get(0), 0f);

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(drawn, 0);
		// Reading has to start again from the beginning of the written data.
		parcel.setDataPosition(0);
		Signature parcelled = parcel.readParcelable(Signature.class.getClassLoader());
		parcel.recycle();
		assertSame(drawn, parcelled);

		NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(null, context);
		log.setId("41");
		LogManager.getInstance().saveSignature(log, parcelled, context);
		// The file sits under the app's files directory, in a folder named by the log id set
		// above.
		File file = new File(context.getFilesDir(), "41/signature.xml");
		Signature stored = new Signature();
		assertTrue(new FileValueReader(file).readSerializable("signature", stored));
		// The copy that was saved came from the Parcel, so this match checks both paths together.
		assertSame(drawn, stored);
	}
}
