/*
 * Checks two behaviours of NitroxBuddyLog on logs that StoredLogs.store has already inserted
 * through LogManager. The first test covers how the max operating depth responds to the PO2 limit,
 * the water type and the elevation. The second checks that a log changed with setters and saved
 * with updateLog loads back with the same values.
 */
package com.galrelin.nitroxbuddy.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galrelin.common.simulation.DiveSiteAttributes.WaterType;
import com.galrelin.common.util.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {
	@Test
	public void modFollowsPo2WaterAndElevation() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The setters below are not saved; only the value calcMaxOperatingDepth returns on this
		// object is checked.
		NitroxBuddyLog log = StoredLogs.store(ctx, NitroxBuddyLog.MeasureType.Analysis, "Mod", 0.32f, new Clock(2023, 0, 1));
		log.setCalcPo2(1.4f);
		log.setCalcElevation(0);
		log.setCalcWaterType(WaterType.Salt);
		// At PO2 1.4 and elevation 0 the test expects 33.3 m in salt water and about 1 m more,
		// 34.3 m, in fresh water; an elevation of 1000 adds roughly another 1.1 m, hence the wider
		// 0.2 tolerance there.
		assertEquals(33.3f, log.calcMaxOperatingDepth(), 0.1f);
		log.setCalcWaterType(WaterType.Fresh);
		assertEquals(34.3f, log.calcMaxOperatingDepth(), 0.1f);
		log.setCalcElevation(1000);
		assertEquals(35.4f, log.calcMaxOperatingDepth(), 0.2f);
		log.setCalcPo2(1.6f);
		// Raising the PO2 limit to 1.6 only has to push the depth past 40 m.
		assertTrue(log.calcMaxOperatingDepth() > 40f);
		NitroxBuddyLog cal = StoredLogs.store(ctx, NitroxBuddyLog.MeasureType.Calibration, "Cal", 0.209f, new Clock(2023, 0, 2));
		// A calibration log must report a depth of exactly 0.
		assertEquals(0f, cal.calcMaxOperatingDepth(), 0f);
	}

	@Test
	public void updatedLogReadsBackTheSame() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Stored first, so the analysis below is expected at index 1 and this calibration at index
		// 0.
		StoredLogs.store(ctx, NitroxBuddyLog.MeasureType.Calibration, "Cal", 0.209f, new Clock(2023, 0, 2));
		NitroxBuddyLog log = StoredLogs.store(ctx, NitroxBuddyLog.MeasureType.Analysis, "Fill 7", 0.36f, new Clock(2023, 5, 6, 7, 8, 9));
		// The comma, quotes, newline and markup-like text check that title and note come back
		// unchanged.
		log.setTitle("Fill, \"seven\"");
		log.setNote("two\nlines <b>&amp;</b>");
		// 3000 psi as the summary stores it in imperial units: 206.84271 bar
		log.setTankPressure(com.galrelin.common.math.UnitConversions.psiToBar(3000f));
		log.setCost(12.25f);
		log.setCalcPo2(1.5f);
		log.setCalcElevation(450f);
		log.setCalcWaterType(WaterType.Fresh);
		log.setOperator("Kim");
		log.setCustomerNameFirst("Dana");
		log.setCustomerNameLast("Lee");
		log.setCustomerCertAgency("PADI");
		log.setCustomerCertNumber("123");
		log.setCustomerEmail("dana@example.org");
		log.setCustomerPhone("+1 555");
		assertTrue(LogManager.getInstance().updateLog(ctx, log));

		NitroxBuddyLog back = LogManager.getInstance().loadLogAt(ctx, 1);
		assertEquals(log.getId(), back.getId());
		assertEquals(log.getTitle(), back.getTitle());
		assertEquals(log.getNote(), back.getNote());
		// Dates are compared in whole seconds (millis / 1000).
		assertEquals(log.getDate().getMillis() / 1000, back.getDate().getMillis() / 1000);
		assertEquals(log.getMeasureType(), back.getMeasureType());
		assertEquals(0.36f, back.getFirstMix(), 0.0005f);
		assertEquals(log.getDuration(), back.getDuration());
		assertEquals(log.getTankPressure(), back.getTankPressure(), 0f);
		assertEquals(12.25f, back.getCost(), 0.001f);
		assertEquals(log.getTankType().name, back.getTankType().name);
		assertEquals(1.5f, back.getCalcPo2(), 0.001f);
		assertEquals(450f, back.getCalcElevation(), 0.001f);
		assertEquals(WaterType.Fresh, back.getCalcWaterType());
		assertEquals(log.calcMaxOperatingDepth(), back.calcMaxOperatingDepth(), 0.01f);
		assertEquals("Kim", back.getOperator());
		assertEquals("Lee, Dana", back.getCustomerSortName());
		assertEquals("PADI", back.getCustomerCertAgency());
		assertEquals("123", back.getCustomerCertNumber());
		assertEquals("dana@example.org", back.getCustomerEmail());
		assertEquals("+1 555", back.getCustomerPhone());
		assertEquals(log.getSensorId(), back.getSensorId());
		// The fifth reading StoredLogs writes is o2 + 0.01, here 0.37.
		assertEquals(log.getProfile().getSet(0)[4].value, back.getProfile().getSet(0)[4].value, 0.0005f);
		assertEquals(2, LogManager.getInstance().getAllLogs().length);
		// The calibration log carries the single curve point that StoredLogs gives it.
		assertEquals(1, LogManager.getInstance().getLogAt(0).getCalibrationPoints().length);
	}
}
